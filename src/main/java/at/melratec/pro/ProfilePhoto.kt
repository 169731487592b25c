/*
 * Builds the profile photo UI as extensions on MainActivity: round avatars that show the photo
 * from ProfilePhotoStore, an avatar button with a camera badge, and a bottom sheet for picking or
 * removing the photo. The sheet's content is built entirely by fillPhotoSheet. ProfilePhotoFlow's
 * refresh callback lets the flow rebuild that content while the sheet is open, and its busy and
 * error state decide what the sheet shows. Any change to the photo ends in photoChanged, so that
 * the profile and settings screens pick up the new image.
 */
package at.melratec.pro

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.io.IOException

/**
 * Returns one of two fixed reds, chosen by theme.dark, for the remove button and for error text in
 * the sheet.
 */
internal fun MainActivity.dangerColor(): Int =
    color(if (theme.dark) 0xFFC1B7 else 0xA43F35)

// Only the profile and settings screens show the photo, so only they are rebuilt.
internal fun MainActivity.photoChanged() {
    if (route.kind == "profile" || route.kind == "settings") {
        capture()
        render()
    }
}

// `label` names it for TalkBack; without one it is hidden from accessibility services.
internal fun MainActivity.avatar(size: Int, label: String? = null): AvatarView =
    AvatarView(this, theme.wash, theme.accent, lineStrong()).apply {
        // The store decodes the file only on its first call and then returns its cached bitmap, so
        // building many avatars does not reread the disk.
        photo = ProfilePhotoStore.image(this@avatar)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        if (label != null) contentDescription = label
        else importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

// The avatar with a camera badge over its corner; pressing it opens the photo sheet.
internal fun MainActivity.avatarButton(): View =
    FrameLayout(this).apply {
        addView(this@avatarButton.avatar(76), FrameLayout.LayoutParams(dp(76), dp(76)))
        addView(
            iconRes(R.drawable.symbol_camera, 28, color(0xFFFFFF)).apply {
                setPadding(dp(7), dp(7), dp(7), dp(7))
                background = Design.rounded(color(0x2359E8), dp(14), theme.background).apply {
                    // The stroke is drawn in the page background colour, so it cuts a ring that
                    // separates the badge from the avatar underneath.
                    setStroke(dp(3), theme.background)
                }
            },
            FrameLayout.LayoutParams(dp(28), dp(28), Gravity.END or Gravity.BOTTOM).apply {
                // The negative margins push the 28dp badge 2dp past the frame's bottom-right
                // corner.
                rightMargin = -dp(2)
                bottomMargin = -dp(2)
            },
        )
        // Clipping is off so that the overhanging part of the badge is still drawn.
        clipChildren = false
        clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(dp(80), dp(80))
        pressable(this, "Profilbild bearbeiten") { photoSheet() }
    }

internal fun MainActivity.photoSheet() {
    showSheet("Profilbild") { dialog ->
        val layout = column(20)
        fillPhotoSheet(layout, this, dialog)
        // The callback holds on to this layout and dialog, so a later refresh refills the same
        // open sheet instead of opening a new one.
        ProfilePhotoFlow.refresh = { fillPhotoSheet(layout, this, dialog) }
        layout
    }.setOnDismissListener {
        // A closed sheet must not be refilled later, nor keep showing an old error.
        ProfilePhotoFlow.refresh = null
        ProfilePhotoFlow.error = null
    }
}

// Rebuilt in place whenever the photo or the flow's state changes while the sheet is open.
private fun fillPhotoSheet(layout: LinearLayout, activity: MainActivity, dialog: Dialog) {
    // Each rebuild starts from an empty column and reads hasPhoto fresh from the store, so the
    // preview, its label and the remove button always match the current file.
    layout.removeAllViews()
    val hasPhoto = ProfilePhotoStore.image(activity) != null

    layout.addView(activity.row().apply {
        addView(
            activity.text("Profilbild", 22f, bold = true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        addView(activity.roundIconButton("close", "Profilbild schließen") { dialog.dismiss() })
    })
    layout.addView(
        activity.avatar(160, if (hasPhoto) "Gespeichertes Profilbild" else "Noch kein Profilbild").apply {
            tag = "photo-preview"
        },
        LinearLayout.LayoutParams(activity.dp(160), activity.dp(160)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = activity.dp(12)
            bottomMargin = activity.dp(12)
        },
    )
    val choose = activity.row().apply {
        gravity = Gravity.CENTER
        minimumHeight = activity.dp(48)
        setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10))
        background = Design.rounded(activity.theme.wash, activity.dp(12))
        addView(activity.iconRes(R.drawable.symbol_photo, 22, activity.theme.accent))
        addView(activity.text("Aus Fotos wählen", 17f, activity.theme.accent, true).apply {
            setPadding(activity.dp(8), 0, 0, 0)
        })
        // While a save is running, the button is disabled and dimmed to 42 percent opacity.
        isEnabled = !ProfilePhotoFlow.busy
        alpha = if (ProfilePhotoFlow.busy) 0.42f else 1f
        activity.pressable(this, "Aus Fotos wählen") {
            // Busy is checked again at press time because the flow's state can change after this
            // row was built.
            if (!ProfilePhotoFlow.busy) ProfilePhotoFlow.pick(activity)
        }
    }
    layout.addView(choose, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        topMargin = activity.dp(8)
    })
    if (hasPhoto) {
        layout.addView(
            activity.textButton("Bild entfernen", activity.dangerColor()) {
                // Setting the error to null on success also clears a message left over from an
                // earlier failure.
                ProfilePhotoFlow.error = try {
                    ProfilePhotoStore.remove(activity)
                    null
                } catch (e: IOException) {
                    "Bild konnte nicht entfernt werden."
                }
                // The sheet is refilled first and then the screens behind it, so both show the
                // removal.
                fillPhotoSheet(layout, activity, dialog)
                activity.photoChanged()
            },
        )
    }
    if (ProfilePhotoFlow.busy) {
        layout.addView(activity.row().apply {
            gravity = Gravity.CENTER
            setPadding(0, activity.dp(8), 0, activity.dp(8))
            addView(ProgressBar(activity).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)))
            addView(activity.text("Bild wird gespeichert", 15f, activity.theme.muted).apply {
                setPadding(activity.dp(8), 0, 0, 0)
            })
        })
    }
    ProfilePhotoFlow.error?.let {
        layout.addView(activity.text(it, 15f, activity.dangerColor()))
    }
    layout.addView(
        activity.text(
            "Dein Bild bleibt nur auf diesem Gerät und wird nirgends hochgeladen. " +
                "Wie deine anderen App-Daten ist es nicht im Android-Gerätebackup enthalten.",
            15f,
            activity.theme.muted,
        ),
    )
}
