/*
 * Empty subclass of the AndroidX FileProvider that adds no behaviour of its own.
 */
package com.mimeno.utarot;

public class MyFileProvider extends androidx.core.content.FileProvider {
}
