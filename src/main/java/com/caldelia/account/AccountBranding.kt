package com.caldelia.account

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/** Material colour schemes for the account screen; apps may override primary and secondary. */
object AccountBranding {
    val light = lightColorScheme()
    val dark = darkColorScheme()
}
