package com.talnonix.infea;

/**
 * Declares no fields or methods, so it has no behaviour of its own.
 */
public class UnzipUtility {
}
