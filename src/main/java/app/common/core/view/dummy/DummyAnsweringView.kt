/*
 * Custom frame layout for the information page, bound to a DummyAnsweringViewModel it creates
 * itself. Both constructors run bindViewModel, which inflates the layout, finds the child views
 * and subscribes them to the view model's relays on the main thread: order and count feed the
 * counter title, content the body text, and answer state the optional time-limit line. Clicks on
 * Next go to the view model's submit. The view holds no references to its subscriptions.
 */
package app.common.core.view.dummy

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.util.ViewExtensionsKt
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.viewModel.interview.DummyAnsweringViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

/**
 * Information page of the interview (answer page type 10): shows the page's order out of the
 * question count, its text and, when the page has a time limit, that limit. Next submits the page.
 */
class DummyAnsweringView : FrameLayout {

    /**
     * Public so the owner can push page data into its relays; nothing is shown until they emit.
     */
    val viewModel = DummyAnsweringViewModel()

    private lateinit var tvCountTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var tvInfo: TextView
    private lateinit var btnNext: Button

    constructor(context: Context) : super(context) {
        bindViewModel()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        bindViewModel()
    }

    private fun bindViewModel() {
        // Inflated with attachToRoot false and then added, so the layout root becomes a child of
        // this frame before the findViewById calls below look inside it.
        addView(LayoutInflater.from(context).inflate(R.layout.ui_dummy_answering_view, this, false))
        tvCountTitle = findViewById(R.id.tvDummyCountTitle)
        tvContent = findViewById(R.id.tvDummyContent)
        tvInfo = findViewById(R.id.tvDummyInfo)
        btnNext = findViewById(R.id.btnDummyNext)

        // "order / count", both padded to two digits like the question page.
        Observable.combineLatest(viewModel.orderRelay, viewModel.limitRelay,
                BiFunction<Int, Int, String> { order, count -> String.format("%02d / %02d", order, count) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tvCountTitle.text = it }

        viewModel.contentRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tvContent.text = it }

        // The limit is shown only when the page is limited in time (endDay seconds).
        viewModel.answerStateRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.isActive) {
                        // endDay is split into whole minutes and leftover seconds: 90 gives 1 and
                        // 30, shown as minutes and seconds; 120 gives 2 and 0, minutes only; 45
                        // gives 0 and 45, seconds only.
                        val minute = it.endDay / 60
                        val sec = it.endDay % 60
                        // An endDay of 0 matches neither of the first two branches and shows 0
                        // minutes 0 seconds.
                        val time = when {
                            minute > 0 && sec <= 0 -> "$minute ${context.getString(R.string.ui_interview_minute)}"
                            sec > 0 && minute <= 0 -> "$sec ${context.getString(R.string.ui_interview_second)}"
                            else -> "$minute ${context.getString(R.string.ui_interview_minute)} $sec ${context.getString(R.string.ui_interview_second)}"
                        }
                        tvInfo.text = context.getString(R.string.ui_interview_answeringDesc2) + " " + time
                        tvInfo.visibility = View.VISIBLE
                    } else {
                        tvInfo.visibility = View.GONE
                    }
                }

        // Every click passed on by clicksThrottled calls submit; the view itself changes nothing
        // on submit.
        ViewExtensionsKt.clicksThrottled(btnNext).subscribe { viewModel.submit() }
    }
}
