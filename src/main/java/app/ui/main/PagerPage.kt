/*
 * Pairs a page's title value with the fragment shown for it.
 */
package app.ui.main

import app.ui.base.BaseFragment

data class PagerPage(val title: Int, val fragment: BaseFragment)
