/*
 * When invoked, builds a ModelProvider over the owner's viewModelStore whose InitializerFactory
 * holds a single SavedStateHandlesVM initializer, and returns what that provider gives back for a
 * fixed string key.
 */
package androidx.lifecycle

import factory.InitializerFactory
import functions.ActionBlock
import provider.ModelProvider
import ui.StateHost
import viewmodel.EmptyExtras
import viewmodel.ModelInitializer

class j0_2(private val owner: StateHost) : ActionBlock {
    override fun invoke(): Any {
        val initializers = ArrayList<ModelInitializer>()
        initializers.add(ModelInitializer(SavedStateHandlesVM::class.java))
        // Creation extras come from the owner only when it implements
        // HasDefaultViewModelProviderFactory; any other owner gets EmptyExtras.INSTANCE.
        val factory = ModelProvider(owner.viewModelStore, InitializerFactory(*initializers.toTypedArray()), if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else EmptyExtras.INSTANCE)
        return factory.get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java)
    }
}
