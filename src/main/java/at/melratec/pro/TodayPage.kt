package at.melratec.pro

import android.view.View
import android.widget.LinearLayout

/** Labels of the Today page and of the resume card on the path. */
object TodayText {
    fun resumeLabel(status: TopicStatus): String = if (status.started) "Weiterlernen" else "Als Nächstes"
}

/** The Today tab: the next learning step, its chapter, training and a workshop mission. */
fun MainActivity.today() {
    val featured = featuredTopic(catalog, state)
    val rows = mutableListOf<() -> View>({
        row().apply {
            setPadding(dp(20), dp(12), dp(20), dp(4))
            addView(pageTitle("Heute").apply { tag = "today_title" }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(searchButton())
        }
    })
    if (featured != null) {
        val chapterIndex = catalog.chapters.indexOfFirst { chapter -> chapter.stops.any { it.topicID == featured.id } }
        rows += {
            val status = TopicStatus(featured, state)
            column(20).apply {
                setPadding(dp(20), dp(20), dp(20), dp(20))
                background = Design.rounded(Design.hero, dp(22))
                tag = "today_hero"
                addView(eyebrow(TodayText.resumeLabel(status), Design.nightMuted))
                addView(text(featured.title, 22f, Design.nightInk, true))
                addView(text(status.progressLabel, 15f, Design.nightMuted))
                addView(heroButton(if (status.started) "Weiterlernen" else "Loslegen") { openTopic(featured) }.apply { tag = "today_resume" })
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(20), dp(8), dp(20), dp(8)) }
            }.let { hero -> LinearLayout(this).apply { addView(hero) } }
        }
        if (chapterIndex >= 0) rows += {
            column().apply {
                setPadding(dp(20), dp(4), dp(20), dp(4))
                addView(chapterLink(catalog.chapters[chapterIndex], chapterIndex, true).apply {
                    background = Design.gradient(chapterIndex, dp(18))
                })
            }
        }
    }
    rows += { sectionLabel("WISSEN FESTIGEN") }
    rows += { LinearLayout(this).apply { addView(trainingEntry()) } }
    val mission = catalog.topics(state.profile).firstNotNullOfOrNull { topic -> topic.workshops.firstOrNull()?.let { topic to it } }
    if (mission != null) {
        rows += { sectionLabel("WERKSTATT") }
        rows += { todayMissionCard(mission.first, mission.second) }
    }
    pageList(rows)
}

/** The Profile tab: photo, learning profile, the learning functions and the way to the settings. */
fun MainActivity.profile() {
    val profile = state.profile
    val done = catalog.topics.count { state.complete(it) }
    pageList(listOf(
        {
            row().apply {
                setPadding(dp(20), dp(12), dp(20), dp(4))
                addView(pageTitle("Profil").apply { tag = "profile_title" }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(roundResButton(R.drawable.symbol_gear, "Einstellungen") { navigate(MainActivity.Route("settings")) }.apply { tag = "profile_settings" })
            }
        },
        {
            row().apply {
                setPadding(dp(20), dp(8), dp(20), dp(8))
                addView(avatarButton())
                addView(column().apply {
                    setPadding(dp(16), 0, 0, 0)
                    addView(text("${profile.level} · ${profile.field}", 17f, theme.ink, true))
                    addView(text(profile.countryTitle, 15f, theme.muted))
                    addView(text("$done von ${catalog.topics.size} Themen fertig", 15f, theme.muted).apply { tag = "profile_progress" })
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        },
        { sectionLabel("LERNFUNKTIONEN") },
        { functionTiles(profileFunctions()) },
        {
            column().apply {
                setPadding(dp(20), dp(8), dp(20), dp(24))
                addView(button("Einstellungen") { navigate(MainActivity.Route("settings")) })
            }
        },
    ))
}
