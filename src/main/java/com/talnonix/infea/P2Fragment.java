package com.talnonix.infea;

/**
 * The page of tab 2.
 */
public class P2Fragment extends TabFragment {

    public P2Fragment() {
        super(2);
    }
}
