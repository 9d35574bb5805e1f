/*
 * Section screen adding nothing; routing sends /users/ paths except /users/edit here.
 */
package com.sysalix;

public class LoginActivity extends SectionActivity {}
