/*
 * Holds a navigation tab's short label, its screen title and its icon.
 */
package com.dralevia.readysendgo.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal class NavTab(val label: String, val title: String, val icon: ImageVector)
