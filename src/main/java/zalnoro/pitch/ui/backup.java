/*
 * Declares an empty public class with no fields or methods.
 */
package zalnoro.pitch.ui;

public class backup {}
