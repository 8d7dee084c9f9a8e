/*
 * Thrown when an expected session number no longer matches the current one.
 */
package com.caldelia.account

class SupersededSession : Exception()
