/*
 * Reads a bundled JSON asset and builds an ExamCatalog from it. The catalog holds an overview
 * string, four resource lists parsed by the shared loadResources helper, and a list of days that
 * each hold their ordered blocks. Parsing is eager and all-or-nothing. A missing required key or a
 * value of the wrong type makes an org.json getter throw JSONException, so no partial catalog is
 * returned.
 */
package com.zensanex.dailyprogress.data

import android.content.Context
import com.zensanex.dailyprogress.model.ExamBlock
import com.zensanex.dailyprogress.model.ExamCatalog
import com.zensanex.dailyprogress.model.ExamDay
import com.zensanex.dailyprogress.model.ExamResource
import org.json.JSONObject

class ExamCatalogLoader(private val context: Context) {

    fun load(): ExamCatalog {
        // The whole asset is read as UTF-8, and use closes the stream even when reading fails. A
        // missing asset throws IOException.
        val text = context.assets.open("data/exam_catalog.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(text)
        return ExamCatalog(
            overview = root.getString("overview"),
            books = root.loadResources("books"),
            weeks = root.loadResources("weeks"),
            milestones = root.loadResources("milestones"),
            sources = root.loadResources("sources"),
            days = root.getJSONArray("days").let { days ->
                List(days.length()) { index ->
                    val day = days.getJSONObject(index)
                    // Every day needs a blocks array. Blocks keep their JSON order, and minutes
                    // must be readable as an int, or parsing stops.
                    val blocks = day.getJSONArray("blocks")
                    ExamDay(
                        id = day.getString("id"),
                        referenceDate = day.getString("reference_date"),
                        phase = day.getString("phase"),
                        title = day.getString("title"),
                        blocks = List(blocks.length()) { blockIndex ->
                            val block = blocks.getJSONObject(blockIndex)
                            ExamBlock(
                                id = block.getString("id"),
                                title = block.getString("title"),
                                minutes = block.getInt("minutes"),
                                details = block.getString("details")
                            )
                        }
                    )
                }
            }
        )
    }

    /**
     * Each of the four resource keys must hold an array of objects. A missing key throws instead
     * of giving an empty list.
     */
    private fun JSONObject.loadResources(key: String) =
        getJSONArray(key).let { array ->
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // url is optional, because optString does not throw when the key is absent. title
                // and details are required.
                ExamResource(
                    title = item.getString("title"),
                    details = item.getString("details"),
                    url = item.optString("url")
                )
            }
        }
}
