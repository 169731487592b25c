/*
 * Builds the full-screen reader for one topic: a list with one row per lesson block plus a closing
 * end card, under a sticky header with back, title, section counter, glossary button, progress
 * rail and a fade. The list's touch, scroll and idle callbacks share the local state declared in
 * lesson, such as selectedIndex, previousFirst/previousTop, the gesture anchor and
 * suppressProgrammaticSnap. Together they decide whether the header row is collapsed, which block
 * is marked active and how far to snap so a section lands on the reading line. Every callback
 * first checks that the captured route is still the activity's route, so a list left behind after
 * navigation stops reacting. The remaining functions build the block rows, the end card with quiz,
 * next topic and reader links, and a collapsible notes card.
 */
package at.melratec.pro

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityManager
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.OverScroller
import android.widget.TextView

import at.melratec.pro.lernbilder.LessonIllustrationClock
import at.melratec.pro.lernbilder.LessonStage
import at.melratec.pro.lernbilder.lessonIllustration

import kotlin.math.abs
import kotlin.math.min

/**
 * The frame gets height 0 with weight 1, so it fills whatever vertical space root leaves after its
 * other children.
 */
fun MainActivity.lesson(topic: Topic) {
    // The route is captured once, and each listener compares it by identity with this.route to
    // ignore events that arrive after the activity has moved on.
    val route=route; val host=this
    val frame=FrameLayout(host)
    root.addView(frame, LinearLayout.LayoutParams(-1,0,1f))
    // Queried on every call rather than cached, so turning touch exploration on or off during a
    // lesson takes effect at the next gesture or scroll.
    val touchGuide = { host.getSystemService(Context.ACCESSIBILITY_SERVICE).let {it as AccessibilityManager}.isTouchExplorationEnabled }
    val chrome = LessonChrome()
    // The restored position is clamped into block indices, so a saved position on the end row maps
    // to the last block. For example, with 5 blocks a position of 7 becomes 4.
    var selectedIndex = route.position.coerceIn(topic.blocks.indices)
    var topInset = 0
    var bottomInset = 0
    var chromeHeight = 0
    // The last seen first-visible row and its offset from paddingTop; onScroll compares against
    // them to work out the scroll delta.
    var previousFirst=route.position; var previousTop=route.offset
    val header = column().apply {
        setBackgroundColor(Design.night)
        setPadding(dp(12), 0, dp(12), dp(8))
    }
    val headerRow = row().apply { setPadding(0,dp(4),0,dp(2)) }
    val backButton = roundIconButton("close","Lektion schließen", true){back()}
    headerRow.addView(backButton)
    val counter = text("",12f,Design.nightMuted).apply { setPadding(0, 0, 0, 0) }
    val titleRegion = column(4).apply {
        minimumHeight = dp(44); isClickable = true; isFocusable = true
        contentDescription = "Abschnitte der Lektion"
    }
    titleRegion.addView(text(topic.title,15f,Design.nightInk,true).apply { maxLines = 2; setPadding(0, 0, 0, 0) })
    titleRegion.addView(counter)
    headerRow.addView(titleRegion, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })
    val glossaryButton = roundIconButton("book","Begriffe öffnen", true){glossarySheet(topic, true)}
    headerRow.addView(glossaryButton)
    header.addView(headerRow)
    // The rail gets the block count and the indices of blocks that start a part.
    val progress = LessonProgress(
        host,
        topic.blocks.size,
        topic.blocks.indices.filter { topic.blocks[it].firstInPart },
    ).apply { tag = "lesson_rail" }
    header.addView(progress, LinearLayout.LayoutParams(-1, dp(16)).apply { topMargin = dp(6) })
    val headerFade = View(host).apply {
        // Masking with 0x00ffffff clears the alpha byte, so the fade runs from solid night colour
        // to the same colour fully transparent.
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Design.night, Design.night and 0x00ffffff))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    val stickyChrome = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        addView(header, LinearLayout.LayoutParams(-1, -2))
        addView(headerFade, LinearLayout.LayoutParams(-1, dp(20)))
    }
    val clock = LessonIllustrationClock()
    // One view factory per block plus one for the end card, so the list has blocks.size+1 rows and
    // position blocks.size is the end card.
    val lessonRows = topic.blocks.mapIndexed { index, block -> { lessonBlock(topic, index, block, clock) } } +
        listOf<() -> View>({ lessonEnd(topic) })
    val lessonList = makeList(lessonRows).apply {
        // A 112dp top padding holds the content below the header until its real height is known;
        // clipToPadding=false lets rows scroll up under the translucent fade.
        id=R.id.lesson_list; setBackgroundColor(Design.night); clipToPadding=false; setPadding(0,dp(112),0,dp(24)); this@lesson.list=this
    }
    frame.addView(lessonList, FrameLayout.LayoutParams(-1,-1))
    frame.addView(stickyChrome, FrameLayout.LayoutParams(-1,-2,Gravity.TOP))
    // The rail only reacts while the header row is collapsed; a tap expands it again.
    progress.setOnClickListener {
        if (!chrome.hidden) return@setOnClickListener
        chrome.force(false)
        applyChrome(chrome, headerRow, progress, selectedIndex, topic)
    }
    titleRegion.setOnClickListener {
        sectionSheet(topic, selectedIndex) { part ->
            // A jump is no scroll: with the target as the previous first row, onScroll does not read
            // it as a forward scroll that hides the header.
            previousFirst=part
            jump(chrome, lessonList, headerRow, progress, selectedIndex, topic, part)
        }
    }
    // Marks the restored block active and sets the counter and rail before the first scroll
    // callback.
    selectedIndex=showActive(topic,counter,progress,clock,lessonList,selectedIndex)
    applyChrome(chrome, headerRow, progress, selectedIndex, topic)
    // Stored on root's tag for the activity's inset dispatch. The header takes the top inset, and
    // the list's bottom padding becomes the bottom inset plus 24dp. The posted check runs after
    // the header has re-laid out with its new padding. chromeHeight==0 means the first measurement
    // has not happened yet, and that case is left to the post below.
    val applyInsets: (Int, Int) -> Boolean = { top, bottom ->
        topInset=top
        bottomInset=bottom
        header.setPadding(dp(12), top, dp(12), dp(8))
        lessonList.setPadding(0, lessonList.paddingTop, 0, bottom+dp(24))
        header.post {
            if (!chrome.hidden && header.height != chromeHeight && chromeHeight != 0) {
                chromeHeight=header.height
                lessonList.setPadding(0,chromeHeight+dp(12),0,bottomInset+dp(24))
            }
        }
    }
    root.setTag(R.id.lesson_insets, applyInsets)
    root.requestApplyInsets()
    // Runs after the first layout, when header.height is real. It skips the work if the user has
    // already navigated away.
    header.post {
        if (this.route!==route) return@post
        chromeHeight=header.height
        lessonList.setPadding(0,chromeHeight+dp(12),0,bottomInset+dp(24))
        // The saved position is restored only once the real header height has set the top
        // padding and been laid out, so the offset lines up with it and the new padding keeps it.
        lessonList.post { lessonList.setSelectionFromTop(this.route.position,this.route.offset) }
    }
    // Set before every scroll this code starts, so the idle callback that scroll causes records
    // the position instead of snapping again. It is cleared at the next idle that needs no snap.
    var suppressProgrammaticSnap=false

    val configuration=ViewConfiguration.get(host)
    // Used only to predict how far a fling would travel; the fling is aborted as soon as finalY is
    // read.
    val sectionFling=OverScroller(host)
    var sectionGesture: VelocityTracker?=null
    var sectionAnchorTop=0; var sectionLineTop=0
    var sectionAnchor=-1
    var sectionDownY=0f
    // Aligns the section under the header line once scrolling has come to rest.
    fun saveVisibleProgress() {
        val layoutLine=lessonLine(chrome,topic,header,host,lessonList)
        val itemUnderHeading=lessonRow(lessonList,layoutLine+1)
        val child=lessonList.getChildAt(itemUnderHeading-lessonList.firstVisiblePosition) ?: return
        val snap=LessonSnap.delta(
            child.top-layoutLine,
            child.height,
            lessonBottom(lessonList)-layoutLine,
            touchGuide(),
        )
        // Corrections of 4dp or less are ignored; at density 2 that means anything up to 8px. The
        // end card (index blocks.size) is never snapped.
        if (!suppressProgrammaticSnap && snap!=null && abs(snap)>dp(4) && itemUnderHeading<topic.blocks.size) {
            // The smooth scroll ends in another idle callback; with the flag set, that pass skips
            // snapping and records the result.
            suppressProgrammaticSnap=true
            lessonList.smoothScrollBy(snap,180)
            return
        }
        suppressProgrammaticSnap=false
        // Records the row index, its top relative to the reading line, its height, and the
        // viewport bottom relative to the line.
        ReaderProbe.aligned=intArrayOf(itemUnderHeading,child.top-layoutLine,child.height,lessonBottom(lessonList)-layoutLine)
    }
    // Turns a released drag or fling into a snap to the nearest section boundary.
    lessonList.setOnTouchListener { _, event ->
        if (route !== this.route || touchGuide()) return@setOnTouchListener false
        // On DOWN the reading line, the row under it and that row's top are stored; later
        // decisions compare against this starting geometry. rawY is used because the list content
        // moves under the finger during a drag.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Recycles a tracker left behind by a gesture that never delivered UP.
                sectionGesture?.recycle()
                sectionGesture=VelocityTracker.obtain()
                sectionLineTop=lessonLine(chrome,topic,header,host,lessonList)
                sectionAnchor=lessonRow(lessonList,sectionLineTop+1)
                sectionAnchorTop=lessonList.getChildAt(sectionAnchor-lessonList.firstVisiblePosition)?.top ?: sectionLineTop
                sectionDownY=event.rawY
            }
            MotionEvent.ACTION_CANCEL -> {
                sectionGesture?.recycle(); sectionGesture=null
            }
            else -> Unit
        }
        // Every event, DOWN included, is fed to the tracker. Returning false until UP leaves
        // ordinary dragging to the ListView.
        sectionGesture?.addMovement(event)
        if (event.actionMasked!=MotionEvent.ACTION_UP) return@setOnTouchListener false
        val gesture=sectionGesture ?: return@setOnTouchListener false
        // Velocity is in px per second, capped at the platform's maximum fling speed.
        gesture.computeCurrentVelocity(1000,configuration.scaledMaximumFlingVelocity.toFloat())
        val yVelocity=gesture.yVelocity
        gesture.recycle(); sectionGesture=null
        // Positive when the finger moved up, which scrolls the content forward.
        val travel=sectionDownY-event.rawY
        val slow=abs(yVelocity)<configuration.scaledMinimumFlingVelocity
        // Taps and tiny drags pass through untouched, so clicks inside rows still work.
        if (slow && abs(travel)<configuration.scaledTouchSlop) return@setOnTouchListener false
        // If no row lay under the line at DOWN, the anchor is looked up again at release.
        if (sectionAnchor<0) sectionAnchor=lessonRow(lessonList,lessonLine(chrome,topic,header,host,lessonList)+1)
        if (sectionAnchor<0) return@setOnTouchListener false
        // A slow release takes its direction from net travel; a fling takes it from the velocity
        // sign, where negative means the finger moved up.
        val flungForward = if (slow) travel>0 else yVelocity<0
        // Moving forward from the end card has nowhere to snap to.
        if (flungForward && sectionAnchor>=topic.blocks.size) return@setOnTouchListener false
        // A copy of the UP event, turned into CANCEL. Feeding it to the list ends the list's own
        // drag handling, so it does not start a fling that would fight the snap.
        val releasedGesture=MotionEvent.obtain(event).apply { action=MotionEvent.ACTION_CANCEL }
        // True when the reading line was more than 24dp below the anchor's top at DOWN, so the
        // anchor was already partly read; a backward move then returns to the anchor's start
        // rather than the previous section.
        val revealStartedInSection=sectionLineTop-sectionAnchorTop>dp(24)
        val child=lessonList.getChildAt(sectionAnchor-lessonList.firstVisiblePosition)
        // Common landing path. The header row collapses only on forward moves to a real block, not
        // the end card, and only if the move advances or the row is already hidden. chrome is
        // forced and applied before chrome.hidden picks the target offset, so the offset matches
        // the new header state. The haptic tick fires 10ms after the 260ms scroll.
        fun land(destination: Int) {
            suppressProgrammaticSnap=true
            lessonList.onTouchEvent(releasedGesture); releasedGesture.recycle()
            val advancing=flungForward && destination>sectionAnchor
            chrome.force(flungForward && destination<topic.blocks.size && (advancing || chrome.hidden))
            applyChrome(chrome, headerRow, progress, selectedIndex, topic)
            lessonList.smoothScrollToPositionFromTop(
                destination,
                if (chrome.hidden) lessonForwardLine(topic,header,host,lessonList,destination) else lessonBackwardLine(lessonList),
                260,
            )
            lessonList.postDelayed({lessonList.tick()},270)
        }
        if (slow) {
            // Slow forward drag while the anchor's bottom is still more than 24dp below the
            // viewport bottom: the section is not read through yet, so the list stays where the
            // finger left it.
            if (child!=null && flungForward && child.bottom-lessonBottom(lessonList)>dp(24)) { releasedGesture.recycle(); return@setOnTouchListener false }
            // Slow backward drag inside a partly read section whose top is still more than 24dp
            // above the line: free scrolling is kept.
            if (child!=null && !flungForward && revealStartedInSection && child.top<lessonBackwardLine(lessonList)-dp(24)) { releasedGesture.recycle(); return@setOnTouchListener false }
            // Forward: if the next row's top is already in the lower half, the anchor stays;
            // otherwise the next row is the target. With a viewport from 100 to 900 the middle is
            // 500, so a next top of 620 keeps the anchor and a top of 300 advances.
            val viewportMiddle=(lessonList.paddingTop+lessonBottom(lessonList))/2
            val destination=if (flungForward){
                val next = lessonList.getChildAt(sectionAnchor+1-lessonList.firstVisiblePosition)
                if (next != null && next.top >= viewportMiddle) sectionAnchor else sectionAnchor+1
            } else if (revealStartedInSection) sectionAnchor
            else if (child!=null && child.top<=viewportMiddle) sectionAnchor else (sectionAnchor-1).coerceAtLeast(0)
            // Already within 4dp of where landing would put it, so no scroll and no tick.
            if (destination==sectionAnchor && child!=null && abs(child.top-if (chrome.hidden) lessonForwardLine(topic,header,host,lessonList,sectionAnchor) else lessonBackwardLine(lessonList))<=dp(4)) {
                releasedGesture.recycle()
                return@setOnTouchListener false
            }
            // Clamped so the furthest target is the end card at position blocks.size.
            land(destination.coerceAtMost(topic.blocks.size))
            return@setOnTouchListener true
        }
        // The anchor row is not laid out, so no geometry is available; the fallback steps one row
        // in the gesture's direction.
        if (child==null) {
            val fallback=
                if (flungForward) sectionAnchor+1
                else if (revealStartedInSection) sectionAnchor else (sectionAnchor-1).coerceAtLeast(0)
            land(fallback)
            return@setOnTouchListener true
        }
        // Flinging from 0 with the negated velocity and unbounded limits makes finalY the distance
        // the list would have travelled.
        sectionFling.fling(0,0,0,(-yVelocity).toInt(),0,0,Int.MIN_VALUE,Int.MAX_VALUE)
        val flingDistance=abs(sectionFling.finalY)
        sectionFling.abortAnimation()
        // Null when the previous row is off screen.
        val previousRowTop=lessonList.getChildAt(sectionAnchor-1-lessonList.firstVisiblePosition)?.top
        val distance=ReaderSnap.distance(
            flungForward,
            child.top,
            child.bottom,
            previousRowTop,
            sectionLineTop,
            lessonForwardLine(topic,header,host,lessonList,sectionAnchor+1),
            lessonBackwardLine(lessonList),
            lessonBottom(lessonList),
            flingDistance,
            dp(24),
        )
        if (distance==null) {
            // A backward fling with the previous row off screen and the anchor not partly read
            // moves straight to the previous section.
            if (!flungForward && !revealStartedInSection && previousRowTop==null && sectionAnchor>0) {
                land(sectionAnchor-1)
                return@setOnTouchListener true
            }
            // Without a snap, the fling still may not pass the anchor's edge: forward it stops
            // when the anchor's bottom reaches the viewport bottom, backward when its top reaches
            // the top padding. For a 1200px fling with 300px remaining it scrolls 300px;
            // coerceAtLeast(0) stops it from reversing.
            val remaining=(if (flungForward) child.bottom-lessonBottom(lessonList) else lessonBackwardLine(lessonList)-child.top).coerceAtLeast(0)
            suppressProgrammaticSnap=true
            lessonList.onTouchEvent(releasedGesture); releasedGesture.recycle()
            lessonList.smoothScrollBy((if (flungForward) 1 else -1)*min(flingDistance,remaining),400)
            return@setOnTouchListener true
        }
        suppressProgrammaticSnap=true
        lessonList.onTouchEvent(releasedGesture); releasedGesture.recycle()
        // The header row collapses only for a forward fling whose next row is a block, not the end
        // card.
        snapBy(chrome, lessonList, headerRow, progress, selectedIndex, topic, distance, flungForward && sectionAnchor+1<topic.blocks.size)
        return@setOnTouchListener true
    }
    lessonList.setOnScrollListener(object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(list: AbsListView, state: Int) {
            // Only the transition to idle is handled; snapping during a fling or drag would
            // interrupt it.
            if (route!==this@lesson.route || state!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return
            capture()
            saveVisibleProgress()
        }
        override fun onScroll(list: AbsListView, first: Int, count: Int, total: Int) {
            if (route!==this@lesson.route) return; if(count==0) return
            // The offset is the first row's top relative to the top padding, negative once
            // scrolled past it.
            val child=list.getChildAt(0); val offset=(child?.top ?: list.paddingTop)-list.paddingTop
            // The delta is in dp. If the first row is unchanged, the real pixel change is divided
            // by density: previousTop 0 and offset -30 at density 3 give +10. When the first row
            // changes, offsets are not comparable, so a fixed +24 forward or -12 backward is used.
            val delta=if(first==previousFirst) (previousTop-offset)/resources.displayMetrics.density else if(first>previousFirst) 24f else -12f
            val wasHidden=chrome.hidden
            // The second argument is true once past the first row or more than 60dp into it; the
            // third is true at the bottom of the list.
            chrome.scroll(delta.toInt(),first>0||offset<-dp(60),!list.canScrollVertically(1),touchGuide())
            // The views are re-applied only when the collapsed state actually flips.
            if (wasHidden!=chrome.hidden) applyChrome(chrome, headerRow, progress, selectedIndex, topic)
            previousFirst=first; previousTop=offset
            // The active block follows the reading line, which moves when the header row
            // collapses.
            val visibleIndex=lessonRow(lessonList,lessonLine(chrome,topic,header,host,lessonList)+1)
            if (visibleIndex>=0) selectedIndex=showActive(topic,counter,progress,clock,lessonList,visibleIndex)
            // Collects blocks that end a unit and are visible between 24dp below the reading line
            // and 24dp above the viewport bottom. Positions are first+index, and the indices check
            // excludes the end card.
            val newlyReadEnds=(0 until lessonList.childCount).mapNotNull { index ->
                val block=first+index
                val row=lessonList.getChildAt(index)
                block.takeIf {
                    it in topic.blocks.indices && topic.blocks[it].lastInUnit &&
                        row.bottom>lessonLine(chrome,topic,header,host,lessonList)+dp(24) && row.top<lessonBottom(lessonList)-dp(24)
                }
            }
            // All newly read unit ends are folded into one save.
            if (newlyReadEnds.isNotEmpty()) save { learning -> newlyReadEnds.fold(learning) { next, index -> next.lastBlockVisible(topic,index) } }
            val complete=this@lesson.state.complete(topic)
            // Updates the end card in place while it is attached. findViewWithTag returns null
            // when it is off screen, and then nothing changes.
            list.findViewWithTag<TextView>("lesson_completion")?.text=if (complete)"Thema gelesen" else "Deine Lektion"
            list.findViewWithTag<TextView>("lesson_completion_detail")?.text=completionDetail(topic, complete)
            list.findViewWithTag<ImageView>("lesson_completion_icon")?.setImageResource(if (complete) R.drawable.symbol_check else R.drawable.symbol_book)
        }
    })
}

/**
 * The y coordinate where the visible content area ends.
 */
private fun lessonBottom(list: ListView) = list.height-list.paddingBottom
/**
 * Once the header is measured, the top padding is the header height plus 12dp, so this is the line
 * just below the expanded header.
 */
private fun lessonBackwardLine(list: ListView) = list.paddingTop
// Reading line below the collapsed header: header padding plus the rail and its margins.
private fun lessonForwardLine(topic: Topic, header: LinearLayout, host: MainActivity, list: ListView, block: Int) =
    if (block>=topic.blocks.size) lessonBackwardLine(list)
    else header.paddingTop+host.dp(6)+host.dp(16)+header.paddingBottom+host.dp(12)
/**
 * Block 0 always gives the collapsed value of the forward line for a non-empty topic, so the line
 * depends only on chrome state.
 */
private fun lessonLine(chrome: LessonChrome, topic: Topic, header: LinearLayout, host: MainActivity, list: ListView) =
    if (chrome.hidden) lessonForwardLine(topic,header,host,list,0)
    else lessonBackwardLine(list)
/**
 * Returns the adapter position of the first visible row whose bottom lies below y, or -1 if none
 * does. Callers pass the reading line plus 1.
 */
internal fun lessonRow(list: ListView,y: Int): Int { repeat(list.childCount){index -> val child=list.getChildAt(index); if(child.bottom>y) return list.firstVisiblePosition+index }; return -1 }
/**
 * The header passed in is the header row; the rail lives outside it and stays visible. While the
 * row is hidden, the rail becomes a focusable button that announces the 1-based section, for
 * example "Abschnitt 3 von 8".
 */
private fun applyChrome(chrome: LessonChrome, header: LinearLayout, progress: LessonProgress, index: Int, topic: Topic) {
    val hidden=chrome.hidden
    header.visibility=if(hidden) View.GONE else View.VISIBLE
    progress.isClickable=hidden
    progress.isFocusable=hidden
    progress.contentDescription=if(hidden) "Kopfzeile zeigen. Abschnitt ${index+1} von ${topic.blocks.size}" else null
    progress.importantForAccessibility=if(hidden) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
}
private fun MainActivity.showActive(
    topic: Topic,
    counter: TextView,
    progress: LessonProgress,
    clock: LessonIllustrationClock,
    list: ListView,
    index: Int,
): Int {
    // Clamping maps the end card position onto the last block.
    val active=index.coerceIn(topic.blocks.indices)
    counter.text=getString(R.string.section_counter,active+1,topic.blocks.size)
    progress.progress=active+1
    clock.activate(active)
    // Each visible row is marked active or inactive. The end card row never matches, because
    // active stays within block indices.
    repeat(list.childCount){relative->
        val block=list.firstVisiblePosition+relative
        val view=list.getChildAt(relative)
        setLessonActive(view,block==active)
    }
    return active
}
/**
 * Expands the header row and puts the chosen block's top at the top padding. index only feeds the
 * rail's description.
 */
private fun jump(chrome: LessonChrome, list: ListView, header: LinearLayout, progress: LessonProgress, index: Int, topic: Topic, blockIndex: Int) {
    chrome.force(false)
    applyChrome(chrome, header, progress, index, topic)
    list.setSelectionFromTop(blockIndex,0)
}
// Segment tick on API 34+, otherwise clock tick.
private fun ListView.tick() {
    // Tick chosen by platform version.
    performHapticFeedback(if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK)
}
private fun MainActivity.snapBy(
    chrome: LessonChrome,
    list: ListView,
    header: LinearLayout,
    progress: LessonProgress,
    index: Int,
    topic: Topic,
    distance: Int,
    disappears: Boolean,
) {
    // disappears decides whether the header row collapses before the scroll.
    chrome.force(disappears)
    applyChrome(chrome, header, progress, index, topic)
    // An animator duration scale of 0 means animations are switched off, so the list jumps at once
    // and ticks right away.
    if (Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) {
        list.scrollListBy(distance)
        list.tick()
    } else {
        list.smoothScrollBy(distance,260)
        list.postDelayed({list.tick()},270)
    }
}

/**
 * Shared by the end card and onScroll so both show the same text.
 */
private fun completionDetail(topic: Topic, complete: Boolean) =
    if (complete) "„${topic.title}“ ist abgeschlossen." else "Noch nicht alle Lesungen besucht."

/**
 * A scene counts as a title page when it is the first scene of any LessonStage; an empty scene
 * never matches.
 */
private fun isTitleScene(scene: String) =
    scene.isNotEmpty() && LessonStage.values().any { it.scenes.firstOrNull() == scene }

fun MainActivity.lessonBlock(
    topic: Topic,
    index: Int,
    b: LessonBlock,
    illustrations: LessonIllustrationClock?=null,
): View = column(24).apply {
    // Active is taken from route.position at build time, not from the list's selected index.
    val active = index == route.position
    val summaryBlock = b.block.scene == "summary"
    // A part heading appears only at a part's first block and only when the topic has more than
    // one part.
    if (b.firstInPart && topic.blocks.maxOf { it.part } > 1) {
        addView(text("Teil ${b.part} · ${b.partTitle}", 20f, Design.lime, true).apply {
            tag = "lesson_part"
        })
    }
    addView(row().apply {
        // Zero-padded to two digits: index 0 shows "01", index 11 shows "12".
        addView(text((index+1).toString().padStart(2,'0'),12f,Design.lime,true).apply {
            gravity=Gravity.CENTER
            setPadding(dp(8),dp(4),dp(8),dp(4))
            background=Design.rounded(LearnPalette.alpha(Design.lime,0.12f),dp(8))
        })
        addView(text(if (summaryBlock) "DAS NIMMST DU MIT" else "SCHRITT FÜR SCHRITT",12f,Design.nightMuted,true).apply {
            letterSpacing=.08f
            setPadding(dp(10),0,0,0)
        })
    })
    lessonIllustration(context,b,index,illustrations)?.let {
        addView(it, LinearLayout.LayoutParams(-2,-2).apply { gravity=Gravity.CENTER_HORIZONTAL; topMargin=dp(12) })
    }
    when {
        isTitleScene(b.block.scene) -> {
            addView(proseText(b.block.title,36f,Design.nightInk,true).apply {
                letterSpacing=-.03f; tag="lesson_title_page"
            })
            addView(formulaText(b.block.body,17f,Design.nightMuted,true,maxLines=-1,activeLesson=active))
        }
        summaryBlock -> {
            addView(proseText(b.block.title,22f,Design.nightInk,true))
            // Summary bodies list one takeaway per line; blank lines are dropped and each
            // remaining line gets a check icon.
            b.block.body.split("\n").filter { it.isNotBlank() }.forEach { takeaway ->
                addView(row().apply {
                    gravity=Gravity.TOP
                    this.tag="lesson_takeaway"
                    addView(sheetIcon(R.drawable.symbol_check,16,Design.lime).apply {
                        layoutParams=LinearLayout.LayoutParams(dp(16),dp(16)).apply { topMargin=dp(9) }
                    })
                    addView(formulaText(takeaway,15f,Design.nightMuted,true,hyphenate=true,maxLines=-1,activeLesson=active).apply {
                        setPadding(dp(10),0,0,0)
                    }, LinearLayout.LayoutParams(0,-2,1f))
                })
            }
        }
        else -> {
            addView(proseText(b.block.title,22f,Design.nightInk,true))
            addView(formulaText(b.block.body,17f,Design.nightMuted,true,maxLines=-1,activeLesson=active))
        }
    }
    if (b.block.fact.isNotBlank()) addView(factView(b.block.fact, true, active))
    // Only the first block gets the chips row (section count, plus an optional-quiz chip when
    // questions exist) and the swipe hint.
    if (index==0) addView(row().apply {
        setPadding(0,dp(8),0,0)
        fun chip(value:String)=text(value,12f,Design.nightInk,true).apply {
            setPadding(dp(10),dp(6),dp(10),dp(6))
            background=Design.rounded(LearnPalette.alpha(color(0xFFFFFF),0.07f),dp(8))
        }
        addView(chip("${topic.blocks.size} Abschnitte"))
        if (topic.questions.isNotEmpty()) addView(chip("Quiz freiwillig"), LinearLayout.LayoutParams(-2,-2).apply { leftMargin=dp(8) })
    });if (index==0) addView(row().apply {
        // The hint row and everything in it are hidden from accessibility services.
        importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(sheetIcon(R.drawable.symbol_arrow_up,14,Design.nightMuted))
        addView(text("Zum Weiterlesen nach oben wischen",13f,Design.nightMuted).apply {
            setPadding(dp(6),0,0,0)
        })
    })
    learningMediaFor(topic,index,b)?.let { addView(it) }
    // Every block except the last gets a separator below it.
    if (index < topic.blocks.lastIndex) addView(separator(LearnPalette.alpha(Design.nightMuted,0.2f)).also {
        it.layoutParams=LinearLayout.LayoutParams(-1,dp(1)).apply { topMargin=dp(24) }
    })
}

/**
 * The tags set here are what onScroll looks up to refresh completion in place.
 */
fun MainActivity.lessonEnd(topic: Topic): View = column(24).apply {
    val complete = state.complete(topic)
    addView(column(16).apply {
        gravity=Gravity.CENTER_HORIZONTAL
        background=cardBackground()
        addView(sheetIcon(
            if (complete) R.drawable.symbol_check else R.drawable.symbol_book,
            56,
            Design.limeInk,
        ).apply {
            setPadding(dp(16),dp(16),dp(16),dp(16))
            background=Design.rounded(Design.lime,dp(28))
            tag="lesson_completion_icon"
        })
        addView(text(if (complete) "Thema gelesen" else "Deine Lektion",22f,Design.nightInk,true).apply {
            tag="lesson_completion"; gravity=Gravity.CENTER
        })
        addView(text(completionDetail(topic, complete),15f,Design.nightMuted).apply {
            gravity=Gravity.CENTER
            tag="lesson_completion_detail"
        })
        val correct=state.sectionCorrect(topic)
        // The score line appears only once at least one answer is correct.
        if (correct>0) addView(text("$correct von ${topic.questions.size} richtig",15f,Design.lime,true).apply {
            gravity=Gravity.CENTER
        })
        if (topic.questions.isNotEmpty()) addView(button("Quiz starten · ${topic.questions.size} Fragen",true){
            navigate(MainActivity.Route("quiz",topic.id))
        })
        addView(textButton("Ohne Quiz weiter",Design.lime){back()})
    })
    // The next-topic card appears only when the catalog returns a next topic.
    catalog.next(topic)?.let { next ->
        val chapter = catalog.chapter(next)
        val chapterIndex = catalog.chapters.indexOf(chapter)
        addView(row().apply {
            background=cardBackground()
            setPadding(dp(16),dp(16),dp(16),dp(16))
            layoutParams=LinearLayout.LayoutParams(-1,-2).apply { topMargin=dp(16) }
            val stop=chapter.stops.first{it.topicID==next.id}
            addView(icon(Design.symbol(stop),48,color(0xFFFFFF)).apply {
                setPadding(dp(10),dp(10),dp(10),dp(10)); background=Design.gradient(chapterIndex,dp(12))
            })
            addView(column().apply {
                setPadding(dp(12),0,dp(12),0)
                addView(text("ALS NÄCHSTES · KAPITEL ${chapterIndex+1}",11f,color(Design.palette[chapterIndex].second),true))
                addView(text(next.title,17f,Design.nightInk,true))
            }, LinearLayout.LayoutParams(0,-2,1f))
            addView(icon("arrowRight",20,Design.nightMuted))
            isClickable=true; isFocusable=true
            contentDescription="Als Nächstes: ${next.title}. Lektion öffnen"
            setOnClickListener { openTopic(next,true) }
        })
    }
    addView(column().apply {
        background=cardBackground()
        setPadding(dp(16),dp(4),dp(16),dp(4))
        layoutParams=LinearLayout.LayoutParams(-1,-2).apply { topMargin=dp(16) }
        val separatorColor = LearnPalette.alpha(Design.nightMuted,0.2f)
        addView(readerLink("Rückblick: ${topic.title}","",R.drawable.symbol_doc_text){
            navigate(MainActivity.Route("recap",topic.id))
        })
        addView(separator(separatorColor))
        addView(readerLink("Begriffe","${topic.terms.size} Begriffe zum Thema",R.drawable.symbol_book){
            glossarySheet(topic, true)
        })
        if (topic.hasWorkshops) {
            addView(separator(separatorColor))
            addView(readerLink("In der Werkstatt ausprobieren","",R.drawable.symbol_cpu){openWorkshopList()})
        }
    })
    // The notes card is added when the topic has objectives or is a draft.
    if(topic.objectives.isNotEmpty()||topic.draft)addView(topicNotes(topic))
}

private fun MainActivity.cardBackground() = Design.rounded(LearnPalette.alpha(color(0xFFFFFF),0.04f),dp(18))

/**
 * The body starts hidden. The header toggles its visibility, turns the chevron 180 degrees when
 * open and updates the spoken state. The draft line sits outside the body, so it stays visible
 * while collapsed.
 */
private fun MainActivity.topicNotes(topic:Topic)=column(16).apply {
    background=Design.rounded(LearnPalette.alpha(color(0xFFFFFF),0.04f),dp(18))
    layoutParams=LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(16)}
    val body=column().apply{visibility=View.GONE}
    val chevron=sheetIcon(R.drawable.symbol_chevron_down,18,Design.lime)
    val header=row().apply{
        minimumHeight=dp(44); isClickable=true; isFocusable=true
        addView(sheetIcon(R.drawable.symbol_book,18,Design.lime))
        addView(text("Lernziele und Stand",17f,Design.lime,true).apply{setPadding(dp(10),0,0,0)},LinearLayout.LayoutParams(0,-2,1f))
        addView(chevron)
        contentDescription="Lernziele und Stand, geschlossen"
        setOnClickListener{
            val open=body.visibility!=View.VISIBLE
            body.visibility=if(open)View.VISIBLE else View.GONE
            chevron.rotation=if(open)180f else 0f
            contentDescription="Lernziele und Stand, ${if(open)"geöffnet" else "geschlossen"}"
        }
    }
    addView(header)
    if(topic.draft)addView(text("Eigene Lernfassung · fachliche Freigabe offen",12f,Design.nightMuted))
    body.addView(text("Danach kannst du …",15f,Design.nightInk,true))
    topic.objectives.forEach{body.addView(text("•  $it",15f,Design.nightInk))}
    if(topic.noteDate.isNotEmpty())body.addView(text("Stand: ${topic.noteDate}",12f,Design.nightMuted))
    body.addView(text("Die Lernbeispiele ersetzen keine vollständige Norm oder Anlagenprüfung.",12f,Design.nightMuted))
    addView(body)
}

/**
 * The spoken description joins the non-empty title and subtitle with ". ", so an empty subtitle
 * leaves just the title.
 */
fun MainActivity.readerLink(title:String,subtitle:String,symbol:Int,action:()->Unit): View =row().apply{
    minimumHeight=dp(60); setPadding(0,dp(8),0,dp(8))
    addView(sheetIcon(symbol,40,Design.nightMuted).apply{setPadding(dp(10),dp(10),dp(10),dp(10));background=Design.rounded(LearnPalette.alpha(color(0xFFFFFF),0.07f),dp(12))})
    addView(column().apply{setPadding(dp(12),0,dp(12),0);addView(text(title,15f,Design.nightInk,true));if(subtitle.isNotEmpty())addView(text(subtitle,13f,Design.nightMuted))},LinearLayout.LayoutParams(0,-2,1f))
    addView(sheetIcon(R.drawable.symbol_chevron_right,16,Design.nightMuted))
    isClickable=true; isFocusable=true; contentDescription=listOf(title,subtitle).filter{it.isNotEmpty()}.joinToString(". ")
    setOnClickListener{action()}
}
