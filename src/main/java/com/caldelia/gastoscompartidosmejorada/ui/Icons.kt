package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")

@Composable
fun AddIcon() = Icon(Icons.Filled.Add, contentDescription = "Añadir")

@Composable
fun ArrowIcon() = Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "debe a")

@Composable
fun CheckIcon() = Icon(Icons.Filled.Check, contentDescription = "Pagado")

@Composable
fun DeleteIcon() = Icon(Icons.Filled.Delete, contentDescription = "Eliminar")
