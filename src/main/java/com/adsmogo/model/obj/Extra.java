/*
 * An empty type with no fields or methods; AdsMogoConfigData holds one instance.
 */
package com.adsmogo.model.obj;

public class Extra {
}
