package com.talnonix.infea;

/**
 * The page of tab 0.
 */
public class P0Fragment extends TabFragment {

    public P0Fragment() {
        super(0);
    }
}
