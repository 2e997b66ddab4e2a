package com.quanorex.FennoDorAndroid.splash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the debug "RESET ALL" button
internal val resetAllButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "RESET ALL",
        modifier = Modifier.padding(4.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
    )
}
