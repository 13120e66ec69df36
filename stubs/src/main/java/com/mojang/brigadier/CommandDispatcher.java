package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host class com.mojang.brigadier.CommandDispatcher. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /** Runs one command line (words split by spaces, a leading slash allowed); literals win over arguments. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> nodes = roots;
        Command<S> command = null;
        // Trims the input, drops one leading slash and splits on runs of spaces, so input the real
        // dispatcher rejects, such as a leading slash or doubled spaces, still runs here.
        for (String word : input.trim().replaceFirst("^/", "").split(" +")) {
            List<ArgumentBuilder<S, ?>> options = nodes;
            ArgumentBuilder<S, ?> next = options.stream().filter(n -> n instanceof LiteralArgumentBuilder && n.parse(word) != null).findFirst()
                    .orElseGet(() -> options.stream().filter(n -> n.parse(word) != null).findFirst().orElse(null));
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "': " + input);
            arguments.put(next.name, next.parse(word));
            command = next.command;
            nodes = next.children;
        }
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }
}
