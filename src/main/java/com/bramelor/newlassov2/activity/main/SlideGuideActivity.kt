/*
 * Runs a seven-page horizontal guide. A RecyclerView with a PagerSnapHelper shows one GuideAdapter
 * cell per page, with titles and subtitles taken from string resources and a background image
 * looked up by the name step_N_img. A scroll listener works out the current page from the scroll
 * offset, updates the dot images in pageControl and shows the complete button only on the last
 * page. AppConfig's isFirstUse decides whether the skip and complete buttons are enabled and
 * visible, and whether a click opens EnvironmentActivity or simply finishes.
 */
package com.bramelor.newlassov2.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.config.AppConfig
import app.util.ViewExtensionsKt.clicksThrottled
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.bramelor.newlassov2.R
import io.reactivex.Observable
import startActivity

class SlideGuideActivity : AppCompatActivity() {

    lateinit var pageTable: RecyclerView
    lateinit var btnSkip: Button
    lateinit var btnComplete: Button
    lateinit var pageControl: LinearLayout

    /**
     * Binds page text and images from arrays that are set after construction. Null arrays give
     * null text. Arrays shorter than PAGE_COUNT throw when a later position is bound.
     */
    class GuideAdapter : RecyclerView.Adapter<GuideViewHolder>() {

        /**
         * Filled in onCreate after the adapter is attached, before the first bind. The item count
         * does not depend on these arrays.
         */
        var titles: Array<String>? = null
        var subTitles: Array<String>? = null

        override fun onBindViewHolder(holder: GuideViewHolder, position: Int) {

            val title = holder.view.findViewById<TextView>(R.id.tvTitle)
            val subTitle = holder.view.findViewById<TextView>(R.id.tvSubTitle)
            val imgBg = holder.view.findViewById<ImageView>(R.id.imgGuideBackground)

            title.text = titles?.get(position)
            subTitle.text = subTitles?.get(position)

            holder.view.apply {
                // Position 0 looks up "step_1_img" in mipmap. A missing resource gives id 0, and
                // the resulting lookup exception is swallowed, which leaves the image view's
                // current drawable in place.
                val resourceName = "step_${position + 1}_img"
                val resourceId = resources.getIdentifier(resourceName, "mipmap", context.packageName)
                try {
                    val drawable = ContextCompat.getDrawable(context, resourceId)
                    imgBg.setImageDrawable(drawable)
                } catch (e: Exception) {
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.cell_slide_guide, parent, false)
            return GuideViewHolder(view)
        }

        /**
         * Always reports PAGE_COUNT pages, whatever the array lengths.
         */
        override fun getItemCount(): Int = PAGE_COUNT
    }

    class GuideViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set Layout
        setContentView(R.layout.activity_slide_guide)

        // Find View
        pageTable = findViewById(R.id.pageTable)
        btnComplete = findViewById(R.id.btnComplete)
        btnSkip = findViewById(R.id.btnSkip)
        pageControl = findViewById(R.id.pageControl)

        // Set view status
        val alpha: Float = if ((AppConfig.getInstanceHolder().value as AppConfig).isFirstUse) {
            1.0f
        } else {
            0.0f
        }
        btnComplete.isEnabled = (AppConfig.getInstanceHolder().value as AppConfig).isFirstUse
        btnSkip.isEnabled = (AppConfig.getInstanceHolder().value as AppConfig).isFirstUse
        btnComplete.alpha = alpha
        btnSkip.alpha = alpha


        val adapter = GuideAdapter()
        /**
         * A horizontal list combined with PagerSnapHelper makes each cell behave as one swipeable
         * page.
         */
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        pageTable.layoutManager = linearLayoutManager
        pageTable.adapter = adapter

        // Add Snap Effect
        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(pageTable)

        // Setup data
        adapter.titles = arrayOf(getString(R.string.ui_guide_guide1_title),
                getString(R.string.ui_guide_guide2_title),
                getString(R.string.ui_guide_guide3_title),
                getString(R.string.ui_guide_guide4_title),
                getString(R.string.ui_guide_guide5_title),
                getString(R.string.ui_guide_guide6_title),
                getString(R.string.ui_guide_guide7_title))

        adapter.subTitles = arrayOf(getString(R.string.ui_guide_guide1_subTitle),
                getString(R.string.ui_guide_guide2_subTitle),
                getString(R.string.ui_guide_guide3_subTitle),
                getString(R.string.ui_guide_guide4_subTitle),
                getString(R.string.ui_guide_guide5_subTitle),
                getString(R.string.ui_guide_guide6_subTitle),
                getString(R.string.ui_guide_guide7_subTitle))

        pageTable.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The page index is the offset divided by the list width, rounded. For example,
                // with a width of 1080 an offset of 1700 gives 1.57, which is page 1 rounded up to
                // 2. Every child of pageControl must be an ImageView, or the cast fails. The dot
                // count is not tied to PAGE_COUNT.
                val offset = pageTable.computeHorizontalScrollOffset().toFloat()
                val pageWidth = (recyclerView?.width ?: 1).toFloat()
                val pageIdx = Math.round(offset / pageWidth)
                for (i in 0..pageControl.childCount-1) {
                    val dotImg = pageControl.getChildAt(i) as ImageView
                    if (i == pageIdx) {
                        // Active Page
                        dotImg.setImageDrawable(ContextCompat.getDrawable(this@SlideGuideActivity, R.mipmap.dot_gold_active))
                    } else {
                        // Inactive Page
                        dotImg.setImageDrawable(ContextCompat.getDrawable(this@SlideGuideActivity, R.mipmap.dot_gold_inactive))
                    }
                }

                // With PAGE_COUNT 7, only page index 6 counts as the last page. Before the first
                // scroll callback, the complete button keeps its layout visibility.
                val lastPage = pageIdx+1 == PAGE_COUNT
                btnComplete.visibility = if (lastPage) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })

        // Skip & Complete Click
        Observable.merge(clicksThrottled(btnSkip), clicksThrottled(btnComplete))
                .subscribe {
                    // On a later visit the guide just closes. On first use, EnvironmentActivity is
                    // started through the imported startActivity helper, and this activity is not
                    // finished here.
                    if(!(AppConfig.getInstanceHolder().value as AppConfig).isFirstUse) {
                        finish()
                    }else{
                        startActivity(EnvironmentActivity::class.java)
                    }
                }

        // Back
        val btnBack = findViewById<View>(R.id.btnNavBack)
        /**
         * Back finishes the activity whatever the value of isFirstUse.
         */
        clicksThrottled(btnBack).subscribe { this.finish() }
    }

    override fun onResume() {
        super.onResume()

    }

    companion object {
        /**
         * This is the page count the adapter reports and the basis for the last-page check. The
         * title and subtitle arrays each hold exactly this many entries.
         */
        const val PAGE_COUNT = 7
    }
}
