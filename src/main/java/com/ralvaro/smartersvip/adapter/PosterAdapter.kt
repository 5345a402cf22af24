/*
 * Each bind reads the item's ID and name through idOf and nameOf, which subclasses supply. The
 * favourite mark follows DashboardTVActivity.favouriteIDs for rootNode, and focusing a poster
 * paints the shared palette view in posterColor. A confirmed long-press records the ID in the
 * pending set and writes or removes the rootNode/ID child in Firebase, then rebinds that poster.
 * notifyItemWithID lets the activity rebind posters by ID after favourites change.
 */
package com.ralvaro.smartersvip.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.activity.ConfirmationDialogKeyListener
import com.ralvaro.smartersvip.activity.DashboardTVActivity
import kotlinx.coroutines.launch

/**
 * A row of posters, each a plain placeholder in the kind's colour with its title and a mark while
 * its ID is a favourite under rootNode. Long-press asks to add it to or remove it from there.
 */
abstract class PosterAdapter<T>(
    private val context: Context,
    private val items: ArrayList<T>,
    private val posterBGColorPalleteView: View,
    private val currentIndexPosition: Int,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val firebaseDBReference: DatabaseReference?,
    private val rootNode: String,
    private val rowLabel: String,
    private val posterColor: Int,
    private val streamIDsToNotify: MutableSet<String>
) : RecyclerView.Adapter<PosterAdapter<T>.ViewHolder>() {

    /**
     * Returning null disables the long-press toggle for that item.
     */
    abstract fun idOf(item: T): String?

    abstract fun nameOf(item: T): String?

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.poster_title)
        val favouriteMark: View = view.findViewById(R.id.poster_favourite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.poster_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val id = idOf(items[position])
        holder.title.text = nameOf(items[position])
        holder.title.setBackgroundResource(posterColor)
        holder.favouriteMark.visibility = if (isFavourite(id)) View.VISIBLE else View.GONE
        // Only the poster at currentIndexPosition is marked selected; callers pass 0, which
        // selects the first poster.
        holder.itemView.isSelected = position == currentIndexPosition
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) posterBGColorPalleteView.setBackgroundResource(posterColor)
        }
        holder.itemView.setOnLongClickListener {
            // The position is read at press time, so it stays right even if items moved since the
            // bind.
            if (id != null) confirmFavourite(id, holder.bindingAdapterPosition)
            true
        }
    }

    /**
     * This is false whenever the context is not a DashboardTVActivity or the node has not reported
     * yet.
     */
    private fun isFavourite(id: String?) =
        (context as? DashboardTVActivity)?.favouriteIDs?.get(rootNode)?.contains(id) == true

    private fun confirmFavourite(id: String, position: Int) {
        // The state is captured when the dialog opens, so Yes applies the opposite of what the
        // user was shown.
        val favourite = isFavourite(id)
        AlertDialog.Builder(context)
            .setTitle(rowLabel)
            .setMessage(if (favourite) R.string.remove_from_favourites else R.string.add_to_favourites)
            .setPositiveButton(R.string.yes) { _, _ ->
                lifecycleScope.launch {
                    // The ID is recorded so the dashboard can refresh category rows holding it
                    // once the favourites node reports.
                    streamIDsToNotify.add(id)
                    val node = firebaseDBReference?.child(rootNode)?.child(id)
                    // When there is no database reference nothing is written, but the ID stays
                    // pending.
                    if (favourite) node?.removeValue() else node?.setValue(true)
                    notifyItemChanged(position)
                }
            }
            .setNegativeButton(R.string.no, null)
            .setOnKeyListener(ConfirmationDialogKeyListener())
            .show()
    }

    /**
     * Rebinds the posters with this ID, or all of them when there is none.
     */
    fun notifyItemWithID(id: String?) {
        // Every poster whose ID matches is rebound, so duplicates all refresh; an empty row does
        // nothing.
        if (id == null) return notifyDataSetChanged()
        items.forEachIndexed { index, item -> if (idOf(item) == id) notifyItemChanged(index) }
    }
}
