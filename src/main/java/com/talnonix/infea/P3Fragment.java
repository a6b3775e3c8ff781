package com.talnonix.infea;

/**
 * The page of tab 3.
 */
public class P3Fragment extends TabFragment {

    public P3Fragment() {
        super(3);
    }
}
