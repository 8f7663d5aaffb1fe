package com.foo

class Bar {

    String name

    Bar() {
        name = 'bar'
    }

    static String hello() {
        'hello'
    }

    static class Inner {
    }
}
