package com.tallenia.talk.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp

/** Brand navy (#102A42). */
val LogoNavy = Color(0xFF102A42)

/** Brand teal (#12A79D) — the speech bubble. */
val LogoTeal = Color(0xFF12A79D)

/**
 * The QuickChat mark, drawn as vectors so it scales crisply at any size.
 * A teal speech bubble with its tail bottom-left on a navy background.
 */
@Composable
fun QuickChatLogo(logoSize: Dp, circle: Boolean = false, color: Color = LogoNavy) {
    Canvas(Modifier.size(logoSize)) {
        // All geometry is a fraction of this side length, so the mark scales with logoSize.
        val px = logoSize.toPx()
        if (circle) {
            drawCircle(color)
        } else {
            drawRoundRect(color, cornerRadius = CornerRadius(px * 0.24f))
        }

        // Speech bubble with its tail bottom-left.
        val bw = px * 0.56f
        val bh = px * 0.30f
        val cx = px * 0.50f
        val cy = px * 0.50f
        drawRoundRect(
            color = LogoTeal,
            topLeft = Offset(cx - bw / 2f, cy - bh / 2f),
            size = Size(bw, bh),
            cornerRadius = CornerRadius(bh * 0.45f),
        )
        val tail = Path().apply {
            // Start half a pixel above the bubble's bottom edge so the tail overlaps the bubble
            // and no seam shows where the two shapes meet.
            moveTo(cx - bw * 0.22f, cy + bh / 2f - 0.5f)
            // Tip sits below and left of the bubble; at 100px it lands at (29.84, 78.5).
            lineTo(cx - bw * 0.36f, cy + bh * 0.95f)
            lineTo(cx - bw * 0.03f, cy + bh / 2f - 0.5f)
            close()
        }
        drawPath(tail, color = LogoTeal)

        // Three white dots on the bubble.
        // Dots are spaced bw * 0.24 apart; at 100px their centres are x = 36.56, 50, 63.44 with
        // radius 4.5.
        for (i in -1..1) {
            drawCircle(Color.White, radius = bh * 0.15f,
                center = Offset(cx + i * bw * 0.24f, cy))
        }
    }
}
