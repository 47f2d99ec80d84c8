/*
 * Shows a titled five-column grid of named icons and lets the user pick one. Each cell compares
 * its name with selectedIcon to decide its highlight. A tap writes that name back and clears
 * showIconPicker, so choosing and closing happen in one step. Both states are owned by the caller,
 * and this composable only reads and writes them.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.surface2

@Composable
fun ColumnScope.IconPickerColumn(
    allIcons: List<Pair<String, ImageVector>>,
    selectedIcon: MutableState<String>,
    showIconPicker: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text       = "Choose Icon",
            color      = cyan400,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        // Each row is a 52dp cell plus 8dp spacing, so five rows (292dp) fit under the 300dp cap,
        // and a sixth row makes the grid scroll.
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.heightIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Cells are addressed by position in allIcons, but selection matches by name, so
            // duplicate names would highlight every matching cell.
            items(allIcons.size) { index ->
                val (iconName, icon) = allIcons[index]
                // Reading selectedIcon.value inside the cell makes each cell recompose when the
                // selection changes.
                val selected = iconName == selectedIcon.value
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(if (selected) cyan400.copy(0.25f) else surface2)
                        .clickable {
                            // Only the name string is stored; the ImageVector is not kept, so the
                            // caller must look the icon up by name.
                            selectedIcon.value = iconName
                            showIconPicker.value = false
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon name doubles as the accessibility description, and tint and
                    // background switch together on selection.
                    Icon(
                        imageVector        = icon,
                        contentDescription = iconName,
                        modifier           = Modifier.size(26.dp),
                        tint               = if (selected) cyan400 else onSurfaceDim,
                    )
                }
            }
        }
    }
}
