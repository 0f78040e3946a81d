/*
 * Declares an exception subclass that carries no message or cause.
 */
package com.drasavik.facebook.ui.home

class HomeException : Exception()
