// Stands in for appcompat's androidx.appcompat.widget.Toolbar: the framework's Toolbar does the same work.
package androidx.appcompat.widget

typealias Toolbar = android.widget.Toolbar
