/*
 * Declares an empty class with no members or behaviour.
 */
package com.zendarix.zendarix.sayac;

public class IntroActivity {}
