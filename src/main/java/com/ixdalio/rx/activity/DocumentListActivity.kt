/*
 * Shows the documents of one column and opens a tapped one in X5ReaderActivity. The documents are
 * fetched by the column id and type taken from the intent extras. The list view's adapter is
 * backed by the documents field, which the success callback replaces before notifying; failure and
 * error both just hide the loader and show a toast.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.document.ApiDocument
import com.ixdalio.rx.network.document.DocumentModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.ViewHolder
import com.ixdalio.rx.x5.reader.X5ReaderActivity

/**
 * The documents of one column; a tapped document opens in the reader.
 */
class DocumentListActivity : BaseActivity() {

    private val documents = ArrayList<DocumentModel>()

    override fun getLayoutId(): Int = R.layout.activity_document_list

    override fun initData() {
        // Falls back to the documents string resource when no title was passed.
        commonTitleTv?.text = intent.getStringExtra(KEY_TITLE) ?: getString(R.string.documents)
        val list = findViewById<ListView>(R.id.document_lv)
        val adapter = object : CommonAdapter<DocumentModel>(documents, R.layout.item_document) {
            override fun convert(holder: ViewHolder, item: DocumentModel) {
                holder.setText(R.id.document_name_tv, item.name)
            }
        }
        list.adapter = adapter
        // position indexes documents directly, which holds because the adapter is built on that
        // same list.
        list.setOnItemClickListener { _, _, position, _ ->
            X5ReaderActivity.show(this, documents[position].url)
        }
        showLoading()
        // A missing column id is sent as an empty string; a null type is passed on as is.
        ApiDocument.list(intent.getStringExtra(KEY_COLUMN_ID) ?: "", intent.getStringExtra(KEY_TYPE),
            object : Network.OnResponseListListener<DocumentModel> {
                override fun onSuccess(result: List<DocumentModel>?) {
                    hideLoading()
                    documents.clear()
                    // A null result leaves the list empty after the clear.
                    result?.let { documents.addAll(it) }
                    adapter.notifyDataSetChanged()
                }

                // Every branch hides the loader, so it never stays up after a load ends.
                override fun onFailure(status: Int, message: String) {
                    hideLoading()
                    ToastUtils.showToast(this@DocumentListActivity, message)
                }

                override fun onError(message: String) {
                    hideLoading()
                    ToastUtils.showToast(this@DocumentListActivity, message)
                }
            })
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_COLUMN_ID = "columnId"
        const val KEY_TYPE = "type"

        /** Lists column [columnId]'s documents of [type], titled [title] (or "资料"). */
        fun start(activity: Activity, title: String?, columnId: String, type: String?) {
            activity.startActivity(Intent(activity, DocumentListActivity::class.java)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_COLUMN_ID, columnId)
                .putExtra(KEY_TYPE, type))
        }
    }
}
