/*
 * Empty subclass; routing opens it for /users/ paths other than /users/edit.
 */
package com.obvalin;

public class LoginActivity extends SectionActivity { }
