/*
 * Pairs a main section with the icon that the bottom navigation bar shows for it.
 */
package com.zensanex.dailyprogress

import androidx.compose.ui.graphics.vector.ImageVector
import com.zensanex.dailyprogress.model.MainSection

data class BottomItem(val section: MainSection, val icon: ImageVector)
