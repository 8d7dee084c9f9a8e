package com.caldelia.sdk.core

/** Operación invalidada porque cambió el titular de la sesión. */
class SessionChanged : Exception("La cuenta cambió durante la operación")
