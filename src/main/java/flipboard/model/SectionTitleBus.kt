@file:JvmName("SectionTitleBus")

package flipboard.model

import flipboard.toolbox.rx.RxBus

/** Sections whose title changed; the home carousel's title strip listens. */
val sectionTitleBus = RxBus<TocSection>()
