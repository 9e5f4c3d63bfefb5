package com.vk.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part: calls the plug-in's VK methods as the game's C# does, one call a line of the
 * session file named by -Dsession ("Method | argument | ..."), signed in as the VK user given by
 * -Dsigner (none: the player cancels sign-in). Prints each call, what it returned, and the Unity
 * messages and plug-in log lines that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String signer = System.getProperty("signer", "");
		UnityHost host = new UnityHost(signer.isEmpty() ? null : Integer.valueOf(signer));
		int printed = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			// The limit of -1 keeps trailing empty arguments: "GetAppFriends |" gives the argument
			// list [""], which still matches a one-parameter method.
			String[] words = line.trim().split("\\s*\\|\\s*", -1);
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			// A varargs method matches with at least its fixed parameters. Among overloads of one
			// name and arity, the first that getMethods lists wins.
			Method method = Arrays.stream(VK.class.getMethods())
					.filter(m -> m.getName().equals(words[0]) && (m.isVarArgs() ? args.length >= m.getParameterCount() - 1 : args.length == m.getParameterCount()))
					.findFirst().orElseThrow(() -> new IllegalArgumentException("No such call: " + line));
			if (method.getName().equals("Login"))
				new File(args[2], "VK_TOKEN").mkdirs(); // the game creates its token folder
			Object[] values = convert(method.getParameterTypes(), args);
			System.out.println("> " + line);
			try {
				Object result = host.call(() -> method.invoke(null, values));
				if (method.getReturnType() != void.class)
					System.out.println("= " + result);
			} catch (Exception e) {
				// The plug-in's exception arrives wrapped by Method.invoke and again by
				// FutureTask.get, so only the innermost cause is printed.
				Throwable cause = e;
				while (cause.getCause() != null)
					cause = cause.getCause();
				System.out.println("! " + cause);
			}
			// printed carries over from line to line, so each message prints once, under the call
			// that led to it.
			for (; printed < host.messages.size(); printed++)
				System.out.println("  " + host.messages.get(printed));
		}
		System.out.println("> the game closes");
		// Closing pauses, stops and destroys the activities. The messages that follows print after
		// "the game closes".
		host.close();
		for (; printed < host.messages.size(); printed++)
			System.out.println("  " + host.messages.get(printed));
	}

	private static Object[] convert(Class<?>[] types, String[] args) {
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			// A String[] parameter takes every argument from its position on, so it only works as
			// the last parameter.
			if (type == String[].class)
				values[i] = Arrays.copyOfRange(args, i, args.length);
			else if (type == int.class)
				values[i] = Integer.parseInt(args[i]);
			else if (type == boolean.class)
				values[i] = Boolean.parseBoolean(args[i]);
			else if (type == Bitmap.class)
				values[i] = BitmapFactory.decodeFile(args[i]);
			else
				values[i] = args[i];
		}
		return values;
	}
}
