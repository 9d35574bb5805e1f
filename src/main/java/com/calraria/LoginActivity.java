/*
 * Empty subclass; routing opens it for /users/ paths other than /users/edit.
 */
package com.calraria;

public class LoginActivity extends SectionActivity { }
