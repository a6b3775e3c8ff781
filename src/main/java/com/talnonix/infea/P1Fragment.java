package com.talnonix.infea;

/**
 * The page of tab 1.
 */
public class P1Fragment extends TabFragment {

    public P1Fragment() {
        super(1);
    }
}
