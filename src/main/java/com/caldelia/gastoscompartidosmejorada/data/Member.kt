package com.caldelia.gastoscompartidosmejorada.data

/** A group member as the server lists it: the user id and the name given on create or join. */
data class Member(val userId: String, val name: String)
