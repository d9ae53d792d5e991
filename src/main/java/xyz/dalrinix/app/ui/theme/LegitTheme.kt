/*
 * Wraps content in a Material 3 dark color scheme. Primary, secondary and background come from
 * color resources, with white set as the color drawn on each. Every other color role keeps
 * darkColorScheme's defaults.
 */
package xyz.dalrinix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import xyz.dalrinix.app.R

/** Tema Material 3 da LEGIT: fundo escuro e roxo, nas cores de res/values/colors.xml. */
@Composable
fun LegitTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.legit_purple),
            onPrimary = Color.White,
            secondary = colorResource(R.color.legit_purple_dark),
            onSecondary = Color.White,
            background = colorResource(R.color.legit_background),
            onBackground = Color.White,
        ),
        content = content,
    )
}
