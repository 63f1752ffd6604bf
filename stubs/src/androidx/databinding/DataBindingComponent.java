// Stand-in for the androidx.databinding runtime, which no registry here serves: the component
// interface the generated mappers and bindings pass along (this app's layouts use no adapters).
package androidx.databinding;

public interface DataBindingComponent {
}
