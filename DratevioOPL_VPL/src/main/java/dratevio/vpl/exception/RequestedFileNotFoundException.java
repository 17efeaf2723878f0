/*
 * Lists project files that were requested but not found, one per line after a heading.
 */
package dratevio.vpl.exception;

import java.util.Arrays;
import java.util.List;

public class RequestedFileNotFoundException extends VplException
{

	private static final long	serialVersionUID	= -5778648586283120134L;
	private List<String>		files;

	public RequestedFileNotFoundException (String... requestedFiles)
	{
		// The varargs array backs this list, so the list has a fixed size.
		files = Arrays.asList (requestedFiles);
	}

	public RequestedFileNotFoundException (List<String> requestedFiles)
	{
		files = requestedFiles;
	}

	@Override
	public String toString ()
	{
		String res = "Error : following requested file(s) were not found in project :\n";
		for (String f : files)
		{
			// Each name gets its own trailing newline, so "a.c" and "b.c" end the message as
			// "a.c\nb.c\n".
			res += f + "\n";
		}
		return res;
	}

}
