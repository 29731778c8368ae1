package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StyledElement

/** `<nested-scroll-header>`: with a body, it makes its scroll-view hand scrolling to an inner one. */
class UniNestedScrollHeaderElementImpl : StyledElement()

/** `<nested-scroll-body>` */
class UniNestedScrollBodyElementImpl : StyledElement()
