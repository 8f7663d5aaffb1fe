package com.bar

import com.foo.Bar
import io.toro.gloop.annotation.GloopObjectParameter
import io.toro.martini.FluxMethods
import io.toro.martini.gloop.GloopInvoker

class User {

    Bar field
    List<Bar> bars = []

    String greet() {
        Bar b = new Bar()
        Bar.hello()
    }

    @GloopObjectParameter('person#com.acme.Person')
    def register(@GloopObjectParameter('input#com.acme.Person') Map input) {
        'com.acme.greet'.gloop()
        GloopInvoker.gloop('com.acme.greet')
        reference('com.acme.Person')
        'com.acme.flow'.fluxExecute()
        FluxMethods.fluxExecute('com.acme.flow')
    }
}
