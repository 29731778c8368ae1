package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StickyHeaderView
import io.dcloud.uniappxv.StickySection
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uts.UTSArray

/**
 * Virtual node that groups sticky headers and acts as their StickySection.
 */
class UniStickySectionElementImpl: StyledElement(), UniStickySectionElement, StickySection {
  override val pushPinnedHeader: Boolean = true
  private val stickyHeaders = UTSArray<UniStickyHeaderElementImpl>()

  val firstStickyHeader: StickyHeaderView?
    get() = if (stickyHeaders.isEmpty()) null else stickyHeaders.first().getNativeView()?.getAndroidView() as StickyHeaderView?
  override val lastStickyHeader: StickyHeaderView?
    get() = if (stickyHeaders.isEmpty()) null else stickyHeaders.last().getNativeView()?.getAndroidView() as StickyHeaderView?
  val __id: Int
    get() = this.getNodeId()
  /**
   * Always 0 for this implementation.
   */
  override val index: Int
    get() = 0

  init {
    setVirtualNode(true)
  }

  override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement {
    val inserted = super.insertBefore(newChild, refChild)
    if(newChild is UniStickyHeaderElementImpl) {
      // Headers are recorded at their place among the header children, so first and last follow
      // the position among the children; a header moved within the section left it in removeChild.
      stickyHeaders.add(getChildren().filterIsInstance<UniStickyHeaderElementImpl>().indexOf(newChild), newChild)
      newChild.stickySection = this
    }
    return inserted
  }

  override fun removeChild(oldChild: UniElement): UniElement {
    stickyHeaders.remove(oldChild)
    return super.removeChild(oldChild)
  }
}
