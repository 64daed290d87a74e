package com.siemens.polarion.example.llmprovider;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.polarion.platform.ai.llm.ILlmProvider;

/**
 * DI module binding the Ollama provider as a singleton {@link ILlmProvider}.
 */
public class OllamaProviderModule extends AbstractModule {

  @Override
  protected void configure() {
    // Adds this provider to the set of ILlmProvider bindings, with one shared instance.
    Multibinder.newSetBinder(binder(), ILlmProvider.class)
        .addBinding()
        .to(OllamaProvider.class)
        .in(Scopes.SINGLETON);
  }
}
