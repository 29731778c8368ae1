/*
 * Keeps the page stack, the dialog list and a page-id map for one UniAppImpl host, and runs page
 * work and dialog work through two separate FIFO queues. Each push or pop wraps its work in a
 * StackTask and adds it to one queue. A drain runs the head task only if it can claim that queue's
 * busy flag. The task keeps the flag until a companion completion callback clears it and drains
 * again, so at most one page task and one dialog task run at a time. removePage unlinks a page
 * from every collection, destroys it and recurses into its child pages.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PageStack(val host: UniAppImpl) {
    /**
     * Maps page ids to pages; removals pass the instance, so a different page now mapped under the
     * same id is left in place.
     */
    val pageMap = ConcurrentHashMap<Int, Page>()
    /**
     * Base pages in order, newest last; topPage reads the last entry.
     */
    val stack = ArrayList<Page>()
    val dialogs = ArrayList<DialogPage>()

    /**
     * Set by drainPages when a task starts, and cleared only by that task's completion path.
     */
    val pageBusy = AtomicBoolean(false)
    val pendingPages = ConcurrentLinkedQueue<StackTask>()
    val pendingDialogs = ConcurrentLinkedQueue<StackTask>()
    val dialogBusy = AtomicBoolean(false)

    /**
     * Starts the next dialog task if none is running. compareAndSet stops two concurrent callers
     * from starting two tasks, and if the queue emptied between the check and the poll, the flag
     * is released again.
     */
    fun drainDialogs() {
        if (navigating) return
        if (dialogBusy.get()) return
        if (pendingDialogs.isEmpty()) return
        if (dialogBusy.compareAndSet(false, true)) {
            val task = pendingDialogs.poll()
            if (task != null) {
                // From here the task owns dialogBusy; a path that never clears it leaves every
                // later dialog task queued.
                task.run()
            } else {
                dialogBusy.set(false)
            }
        }
    }

    /**
     * Same claim-and-run scheme as drainDialogs, applied to the page queue.
     */
    fun drainPages() {
        if (navigating) return
        if (pageBusy.get()) return
        if (pendingPages.isEmpty()) return

        if (pageBusy.compareAndSet(false, true)) {
            val task = pendingPages.poll()
            if (task != null) {
                task.run()
            } else {
                pageBusy.set(false)
            }
        }
    }

    /**
     * Returns a dialog tied to the top stack page if there is one. Otherwise it returns that
     * page's active child for a ParentPage, or the page itself. It returns null on an empty stack.
     */
    fun topPage(): Page? {
        val baseTop = stack.lastOrNull()
        // 找到parentPage当前显示的子页面
        val topPage = when (baseTop) {
            is ParentPage -> baseTop.childState.activeChildId?.let { baseTop.childPages[it] } ?: baseTop
            else -> baseTop
        }

        // dialogs 栈中优先匹配"属于该 parentPage 当前子页面"的弹窗
        val currentDialog = if (baseTop != null && dialogs.isNotEmpty()) {
            val targetActivity = baseTop.pageActivity
            // Checks the newest dialog first and matches it when its owner is the top page or
            // shares its activity; the non-null check keeps two null activities from counting as a
            // match.
            dialogs.asReversed().firstOrNull {
                val owner = it.page
                owner === baseTop ||
                    (targetActivity != null && owner?.pageActivity === targetActivity)
            }
        } else null

        return currentDialog ?: topPage
    }

    /**
     * 入队页面操作。
     * 页面的 push、close、closeAll 等操作共用一个队列，保证按顺序逐个执行。
     */
    @Synchronized
    fun enqueuePage(task: StackTask) {
        pendingPages.add(task)
        drainPages()
    }

    /**
     * 入队弹窗操作。与 enqueuePage 独立队列。
     */
    @Synchronized
    fun enqueueDialog(task: StackTask) {
        pendingDialogs.add(task)
        drainDialogs()
    }

    /**
     * Type 2 pages go to the dialog queue, and all others go to the page queue. A non-type-2 child
     * of a ParentPage is never pushed, yet onFinish still runs at once.
     */
    fun pushPage(page: Page, args: Map<String, Any?>?, onFinish: (() -> Unit)?) {
        if (page.parentPage is ParentPage && page.type != 2) {
            onFinish?.invoke()
            return
        }

        val customTransition = AnimationHelper.parseTransition(args?.get("animationType"))

        if (page.type == 2) {
            val task = StackTask {
                PageStack.enterPage(page, this, args, customTransition, onFinish)
            }
            // Same locked add-and-drain as enqueueDialog.
            synchronized(this) {
                pendingDialogs.add(task)
                drainDialogs()
            }
            return
        }

        val task = StackTask {
            PageStack.showPage(this, page, customTransition, args, onFinish)
        }
        enqueuePage(task)
    }

    /**
     * A ParentPage child is removed at once with no animation. Type 2 pages close on the dialog
     * queue, and other pages close with a transition on the page queue.
     */
    fun popPage(page: Page, args: Map<String, Any?>?, onFinish: (() -> Unit)?) {
        if (page.parentPage is ParentPage) {
            val task = StackTask {
                PageStack.removePageThen(this, page, onFinish)
            }
            synchronized(this) {
                pendingPages.add(task)
                drainPages()
            }
            return
        }

        val customTransition = AnimationHelper.parseTransition(args?.get("animationType"))

        if (page.type == 2) {
            val task = StackTask {
                PageStack.exitPage(page, this, args, customTransition, onFinish)
            }
            enqueueDialog(task)
            return
        }

        val task = StackTask {
            PageStack.closePage(this, page, args, customTransition, onFinish)
        }
        enqueuePage(task)
    }

    fun removePage(page: Page) {
        val parent = page.parentPage
        // The children are copied before the page is unlinked and destroyed, so the recursion
        // below walks a fixed list.
        val childPages = (page as? ParentPage)?.childPages?.values?.toList() ?: emptyList()
        if (parent is ParentPage) {
            parent.removeChild(page.pageId.toString())
        }

        if (page is DialogPage) {
            page.page?.removeDialogPage(page)
        }

        stack.remove(page)
        dialogs.remove(page)
        // This two-argument remove drops the entry only while it still maps to this instance.
        pageMap.remove(page.pageId, page)
        page.dispatchCloseEvent()
        page.destroyPage()

        for (c in childPages) {
            removePage(c)
        }
    }
    /**
     * Iterates a copy because removePage edits pageMap; the identity check skips pages removed
     * earlier in the loop, for example as children of a removed parent.
     */
    fun closeAllPages() {
        for (p in pageMap.values.toList()) {
            if (pageMap[p.pageId] !== p) continue
            removePage(p)
        }
    }

    /**
     * Drops the dialog from the list before the dismiss animation, so topPage stops returning it;
     * full removal waits for onDialogClosed.
     */
    fun closeDialog(dialog: DialogPage, args: Map<String, Any?>?, transition: Int, onClosed: (() -> Unit)?, onHide: () -> Unit) {
        dialogs.remove(dialog)
        dialog.dismiss(args, transition, { onDialogClosed(onClosed, this, dialog) }, onHide)
    }

    /**
     * Removes the dialog at once, with no animation, and does nothing if its id no longer maps to
     * this dialog.
     */
    fun dismissDialog(dialog: DialogPage) {
        if (pageMap[dialog.pageId] !== dialog) return
        dialogs.remove(dialog)
        dialog.page?.removeDialogPage(dialog)
        removePage(dialog)
    }

    /**
     * Queues task behind the current page work; it runs only after every page has been closed.
     */
    fun runOnPageQueue(task: () -> Unit) {
        val queued = StackTask {
            PageStack.closeAllThen(this, task)
        }
        synchronized(this) {
            pendingPages.add(queued)
            drainPages()
        }
    }

    /**
     * Clears the queues first so no pending task starts during teardown, and resets the busy flags
     * last so the next enqueue can run at once.
     */
    fun reset() {
        pendingPages.clear()
        pendingDialogs.clear()
        closeAllPages()
        pageMap.clear()
        stack.clear()
        dialogs.clear()
        pageBusy.set(false)
        dialogBusy.set(false)
    }
    /**
     * While true, both drains return early and tasks wait in their queues until a later drain
     * call.
     */
    @Volatile var navigating = false

    companion object {
        @JvmStatic
        fun closePage(self: PageStack, page: Page, args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?) {
            self.stack.remove(page)
            val dur: Int
            if (args != null && args.containsKey("animationDuration")) {
                // Any requested duration snaps to 0, 50, 150 or 300 ms. For example, 80 gives 50,
                // 200 gives 150, 1000 gives 300, and a negative value gives 0. Without the key,
                // page.transitionDurationMs is used.
                val duration = ValueHelper.getLong(args["animationDuration"], 300).coerceAtLeast(0L)
                dur = when {
                    duration <= 0L -> 0
                    duration <= 100L -> 50
                    duration <= 225L -> 150
                    else -> 300
                }
            } else {
                dur = page.transitionDurationMs
            }
            self.host.activityManager.closePage(page, transition, dur, false) {
                onPageClosed(onFinish, self, page)
            }
        }

        @JvmStatic
        fun showPage(self: PageStack, page: Page, transition: Int, args: Map<String, Any?>?, onFinish: (() -> Unit)?) {
            self.stack.add(page)
            val startTransition = AnimationHelper.parseTransition(transition)
            val duration = ValueHelper.getLong(args?.get("animationDuration"), 300).coerceAtLeast(0L)
            val dur = when {
                duration <= 0L -> 0
                duration <= 100L -> 50
                duration <= 225L -> 150
                else -> 300
            }
            self.host.activityManager.postStartPage(page, startTransition, dur) {
                onPageAnimDone(onFinish, self)
            }
        }

        @JvmStatic
        fun enterPage(page: Page, self: PageStack, args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?) {
            val dialog = page as? DialogPage
            if (dialog == null) {
                self.dialogBusy.set(false)
                self.drainDialogs()
                return
            }
            val parentPage = dialog.page
            if (parentPage != null) {
                parentPage.enqueuePendingDialogRoute(
                    dialog,
                    true,
                    { cb -> attachDialog(self, dialog, args, transition, onFinish, cb) },
                    { releaseDialogLock(self) },
                )
                return
            }

            val onHide = { unlockDialogs(self) }
            if (!self.dialogs.contains(dialog)) self.dialogs.add(dialog)
            dialog.show(args, transition, onFinish, onHide)
        }

        @JvmStatic
        fun exitPage(page: Page, self: PageStack, args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?) {
            val dialog = page as? DialogPage
            if (dialog == null) {
                self.dialogBusy.set(false)
                self.drainDialogs()
                return
            }
            val parentPage = dialog.page
            // The close path (popPage): only an owner page that is not ready defers the
            // dialog's close. Otherwise it is closed at once.
            if (parentPage != null && parentPage.pageReady == false) {
                parentPage.enqueuePendingDialogRoute(
                    dialog,
                    false,
                    { cb -> closeDialogWith(self, dialog, args, transition, onFinish, cb) },
                    { releaseDialogLockOnClose(self) },
                )
                return
            }

            // The dialog lock is released from onHide, not from the close callback.
            self.closeDialog(dialog, args, transition, onFinish) { unlockDialogsNow(self) }
        }

        @JvmStatic
        fun removePageThen(self: PageStack, page: Page, onFinish: (() -> Unit)?) {
            self.removePage(page)
            onFinish?.invoke()
            self.pageBusy.set(false)
            self.drainPages()
        }

        @JvmStatic
        fun closeAllThen(self: PageStack, task: () -> Unit) {
            val pagesSnapshot = ArrayList(self.stack)
            fun proceedAfterClosing() {
                self.closeAllPages()
                task()
                self.pageBusy.set(false)
                self.drainPages()
            }
            if (pagesSnapshot.isEmpty()) {
                proceedAfterClosing()
                return
            }
            val closed = AtomicInteger(0)
            val total = pagesSnapshot.size
            for (p in pagesSnapshot) {
                self.host.activityManager.closePage(p, 17, 0, true) {
                    onPageClosedCount(self, p, closed, total, task)
                }
            }
        }

        @JvmStatic
        fun closeDialogWith(self: PageStack, dialog: DialogPage, args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?, onHide: () -> Unit) {
            self.closeDialog(dialog, args, transition, onFinish, onHide)
        }

        @JvmStatic
        fun releaseDialogLock(self: PageStack) {
            self.dialogBusy.set(false)
            self.drainDialogs()
        }

        @JvmStatic
        fun releaseDialogLockOnClose(self: PageStack) {
            self.dialogBusy.set(false)
            self.drainDialogs()
        }

        @JvmStatic
        fun unlockDialogs(self: PageStack) {
            self.dialogBusy.set(false)
            self.drainDialogs()
        }

        @JvmStatic
        fun unlockDialogsNow(self: PageStack) {
            self.dialogBusy.set(false)
            self.drainDialogs()
        }

        @JvmStatic
        fun attachDialog(self: PageStack, dialog: DialogPage, args: Map<String, Any?>?, transition: Int, onFinish: (() -> Unit)?, onHide: () -> Unit) {
            if (!self.dialogs.contains(dialog)) self.dialogs.add(dialog)
            dialog.show(args, transition, onFinish, onHide)
        }

        @JvmStatic
        fun onPageClosed(onFinish: (() -> Unit)?, self: PageStack, page: Page) {
            onFinish?.invoke()
            self.removePage(page)
            self.pageBusy.set(false)
            self.drainPages()
        }

        @JvmStatic
        fun onPageAnimDone(onFinish: (() -> Unit)?, self: PageStack) {
            onFinish?.invoke()
            self.pageBusy.set(false)
            self.drainPages()
        }

        @JvmStatic
        fun onDialogClosed(onFinish: (() -> Unit)?, self: PageStack, dialog: DialogPage) {
            onFinish?.invoke()
            self.removePage(dialog)
        }

        @JvmStatic
        fun onPageClosedCount(self: PageStack, p: Page, closed: AtomicInteger, total: Int, task: () -> Unit) {
            self.removePage(p)
            // With three pages, the third callback brings the count to 3, and only that callback
            // runs task.
            if (closed.incrementAndGet() == total) {
                self.closeAllPages()
                task()
                self.pageBusy.set(false)
                self.drainPages()
            }
        }
    }
}
