package com.talnonix.infea;

/**
 * The page of tab 4.
 */
public class P4Fragment extends TabFragment {

    public P4Fragment() {
        super(4);
    }
}
