package com.bramelor.newlassov2.viewModel

import c.a.b.f_2
import c.a.b.h_2
import c.a.b.r
import c.a.b.x

/**
 * The lifecycle hooks are empty; subclasses override them and call super.
 */
open class BaseViewModel: x(), h_2 {

    @r(f_2.a.ON_PAUSE)
    open fun onPause() {

    }

    @r(f_2.a.ON_RESUME)
    open fun onResume() {

    }

    @r(f_2.a.ON_STOP)
    open fun onStop() {

    }

    @r(f_2.a.ON_DESTROY)
    open fun onDestroy() {
    }


}
