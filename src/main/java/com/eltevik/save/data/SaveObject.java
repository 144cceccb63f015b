/*
 * Declares an empty public class with no fields or methods.
 */
package com.eltevik.save.data;

public class SaveObject {
}
