/*
 * Section screen adding nothing; routing sends /users/ paths except /users/edit here.
 */
package com.zenvabex;

public class LoginActivity extends SectionActivity {}
