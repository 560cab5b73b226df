/*
 * Shows the print jobs waiting in the application's print thread and lets the user print them all,
 * clear them or refresh the list. The list adapter keeps its own copy of the thread's tasks, so
 * every change must go through updateList, which reloads that copy. Three things call updateList:
 * the clear button, the swipe-to-refresh gesture, and a broadcast receiver for the
 * "printThreadDataChange" action. Printing first asks the configured printer adapter for its
 * status, and it starts only when that call succeeds. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two calls stay paired over the activity's lifetime.
 */
package io.snappy.common.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.snappy.common.R
import io.snappy.common.app.SnappyBaseApplication
import io.snappy.common.service.PrintService
import io.snappy.common.service.print.PrintCallback
import io.snappy.common.service.print.PrintDelegate
import io.snappy.common.util.Utils

class PrinterQueueActivity : SnappyActivity() {
    /**
     * Stays null until it is set near the end of onCreate. The button and refresh listeners read
     * it only when they fire, by which time it holds the application.
     */
    internal var application: SnappyBaseApplication? = null
    private var printList: RecyclerView? = null
    private var printAdaptor: PrintInfoAdaptor? = null
    private var printBtn: Button? = null
    private var clearBtn: Button? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    private var printThreadDataReceiver: BroadcastReceiver? = null

    /**
     * Fills one row of the list from a PrintDelegate, showing its display name and its time stamp
     * formatted by Utils.DATE_TIME_FORMATTER.
     */
    inner class PrintInfoViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        private val type: TextView
        private val description: TextView
        private val timeStamp: TextView

        init {
            type = view.findViewById<View>(R.id.print_info_type) as TextView
            description = view.findViewById<View>(R.id.print_info_detail) as TextView
            timeStamp = view.findViewById<View>(R.id.print_info_time) as TextView
        }

        fun setData(data: PrintDelegate) {
            description.text = data.getDisplayName(this@PrinterQueueActivity)
            timeStamp.text = Utils.DATE_TIME_FORMATTER.print(data.timeStamp)
        }
    }

    /**
     * Keeps a private snapshot of the task list. A null list gives an empty adapter, and later
     * changes in the print thread do not appear until setData is called.
     */
    inner class PrintInfoAdaptor(printInfos: List<PrintDelegate>?) :
        RecyclerView.Adapter<PrintInfoViewHolder>() {
        val data: MutableList<PrintDelegate> = mutableListOf()

        init {
            if (printInfos != null) {
                data.addAll(printInfos)
            }
        }

        override fun onBindViewHolder(holder: PrintInfoViewHolder, position: Int) {
            holder.setData(data[position])
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrintInfoViewHolder {
            val view = LayoutInflater.from(this@PrinterQueueActivity).inflate(R.layout.print_info_row, parent, false)
            return PrintInfoViewHolder(view)
        }

        /**
         * Replaces the whole snapshot and redraws every row. Passing null empties the list.
         */
        fun setData(printInfos: List<PrintDelegate>?) {
            data.clear()
            if (printInfos != null) {
                data.addAll(printInfos)
            }
            notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setContentView(R.layout.activity_printer_queue)
        printList = findViewById(R.id.print_list)
        printList?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))

        printBtn = findViewById(R.id.print_list_print)
        printBtn?.setOnClickListener {
            // A null adapter means no printer is set, and the else branch shows that as a toast.
            // Otherwise the loading indicator stays up until the status callback answers.
            val adapter = PrintService.getAdapter(this)
            if (adapter != null) {
                showLoading()
                adapter.getPrinterStatus(this, object : PrintCallback {
                    override fun onSuccess() {
                        hideLoading()
                        // Printing of every queued task starts only after the printer status check
                        // has succeeded. An error shows the printer's message instead.
                        application?.printThread?.printAll()
                    }

                    override fun onError(error: String) {
                        hideLoading()
                        Toast.makeText(
                            this@PrinterQueueActivity,
                            getString(R.string.printer) + " " + error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            }
            else {
                Toast.makeText(this, getString(R.string.printer) + " " + getString(R.string.printer_not_set), Toast.LENGTH_LONG).show()
            }
        }

        clearBtn = findViewById(R.id.print_list_clear)
        clearBtn?.setOnClickListener {
            application?.printThread?.clearPrintTasks()
            // The adapter holds a copy of the tasks, so it has to be reloaded or the cleared tasks
            // would stay on screen.
            updateList()
        }

        refreshLayout = findViewById(R.id.swipe_refresh)
        refreshLayout?.setOnRefreshListener {
            // The indicator is hidden at once because updateList does its work synchronously.
            refreshLayout?.isRefreshing = false
            updateList()
        }

        application = getApplication() as SnappyBaseApplication
        // If the application has no print thread yet, the adapter starts empty.
        printAdaptor = PrintInfoAdaptor(application?.printThread?.printTasks)
        printList?.adapter = printAdaptor

        //Refresh the list when the print thread's data changes
        val filter = IntentFilter()
        // This must match the action that the print thread's broadcast uses. Otherwise the list
        // never refreshes on its own.
        filter.addAction("printThreadDataChange")
        printThreadDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateList()
            }
        }

        // The overload that takes an export flag exists only from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(printThreadDataReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(printThreadDataReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(printThreadDataReceiver)
    }

    private fun updateList() {
        // Does nothing until onCreate has created the adapter.
        if(printAdaptor != null) {
            printAdaptor?.setData(application?.printThread?.printTasks)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the up arrow turned on in onCreate, and it simply closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
