package examples.llm;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.polarion.platform.ai.llm.ChatMessage;
import com.polarion.platform.ai.llm.CompletionOptions;
import com.polarion.platform.ai.llm.ILlmProvider;
import com.polarion.platform.ai.llm.MapLlmContext;
import com.polarion.platform.ai.llm.ResponseFormat;
import com.siemens.polarion.example.llmprovider.OllamaProviderModule;

import java.util.HashMap;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

/**
 * Does the host's part for the Ollama provider: binds {@link OllamaProviderModule}, takes the provider "ollama" from
 * the set of providers, gets an LLM for the configured properties and sends one user message.
 * <p>
 * Usage: {@code OllamaExample <serviceUrl> <model> <message> [-t <temperature>] [-s <JSON schema>]}
 */
public class OllamaExample {

  public static void main(String[] args) {
    if (args.length < 3 || args.length % 2 == 0) {
      System.err.println("usage: OllamaExample <serviceUrl> <model> <message> [-t <temperature>] [-s <JSON schema>]");
      System.exit(2);
    }
    var properties = new HashMap<String, String>();
    properties.put("serviceUrl", args[0]);
    properties.put("model", args[1]);
    var format = new ResponseFormat(ResponseFormat.Type.TEXT, "");
    for (int i = 3; i < args.length; i += 2) {
      switch (args[i]) {
        case "-t" -> properties.put("temperature", args[i + 1]);
        case "-s" -> format = new ResponseFormat(ResponseFormat.Type.JSON_SCHEMA, args[i + 1]);
        default -> throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }

    var provider = Guice.createInjector(new OllamaProviderModule())
        .getInstance(Key.get(new TypeLiteral<Set<ILlmProvider>>() {}))
        .stream().filter(p -> p.getId().equals("ollama")).findFirst().orElseThrow();
    var llm = provider.getLlm(new MapLlmContext(properties));
    var completion = llm.generateChatCompletion(List.of(new ChatMessage("user", args[2])),
        new CompletionOptions(format, OptionalDouble.empty()));

    System.out.println(completion.message().role() + ": " + completion.message().content());
    var usage = completion.usage();
    System.out.println("prompt tokens: " + usage.promptTokens().orElse(-1)
        + ", completion tokens: " + usage.completionTokens().orElse(-1));
  }
}
