package com.dalneren.audio.audioconverter.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun IconUI(modifier: Modifier = Modifier, @DrawableRes painter: Int, contentDescription: String?) {
    Icon(modifier = modifier, painter = painterResource(id = painter), contentDescription = contentDescription)
}

@Composable
fun TextUI(text: String, style: TextStyle, fontWeight: FontWeight? = null) {
    Text(text = text, style = style, fontWeight = fontWeight)
}

/**
 * A format's title; tapping it shows or hides its description.
 */
@Composable
fun ExpandableCard(title: String, description: String) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    Card(
        onClick = { expanded = !expanded },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .animateContentSize()
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (expanded) {
                Text(text = description, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
