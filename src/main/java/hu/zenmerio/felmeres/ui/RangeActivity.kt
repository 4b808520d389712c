/*
 * Lets the user pick a first and a last grave from the loaded list and opens the survey on that
 * stretch. Both spinners share one adapter, so a position means the same grave in each. Any change
 * to either spinner updates the count of graves to visit. The begin button orders the two
 * positions, so picking them in reverse gives the same range.
 */
package hu.zenmerio.felmeres.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.databinding.ActivityRangeBinding
import hu.zenmerio.felmeres.model.Grave
import kotlin.math.abs

class RangeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRangeBinding
    /**
     * Filled in onCreate before the spinner listeners are attached, which refreshCount relies on.
     */
    private lateinit var graves: List<Grave>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRangeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarPadding(binding.root)

        graves = SurveyDbHelper(this).getAllGraves()
        val labels = graves.map {
            // Only the first line of the deceased text is used, and orEmpty gives an empty label
            // part if there is none.
            it.graveCode + " — " + it.deceasedDisplay.lineSequence().firstOrNull().orEmpty()
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        binding.spStart.adapter = adapter
        binding.spEnd.adapter = adapter
        // The start spinner stays on index 0, so by default the whole list is selected.
        if (graves.isNotEmpty()) binding.spEnd.setSelection(graves.lastIndex)

        val listener = object : AdapterView.OnItemSelectedListener {
            // Spinners also call this for their first selection after layout, so the count appears
            // without any user input.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = refreshCount()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.spStart.onItemSelectedListener = listener
        binding.spEnd.onItemSelectedListener = listener

        binding.btnBegin.setOnClickListener {
            val start = binding.spStart.selectedItemPosition
            val end = binding.spEnd.selectedItemPosition
            // With start 7 and end 3, first is 3 and last is 7, and the survey opens at index 3.
            val first = minOf(start, end)
            val last = maxOf(start, end)
            startActivity(Intent(this, SurveyActivity::class.java).apply {
                putExtra("from", first)
                putExtra("to", last)
                putExtra("index", first)
            })
        }
    }

    private fun refreshCount() {
        // With no graves the count text keeps its layout default.
        if (graves.isEmpty()) return
        // selectedItemPosition is -1 (INVALID_POSITION) when nothing is selected, and clamping
        // keeps the count from going off by one.
        val start = binding.spStart.selectedItemPosition.coerceAtLeast(0)
        val end = binding.spEnd.selectedItemPosition.coerceAtLeast(0)
        // The range is inclusive: positions 3 and 7 give abs(7 - 3) + 1 = 5 graves.
        binding.tvCount.text = "Bejárandó sírok száma: ${abs(end - start) + 1}"
    }
}
