package jp.quasanix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the Eclipse workspace, which needs the running workbench: an IFolder for a local
 * directory and IFiles in it, reading and writing the real files.
 */
public final class LocalWorkspace {

	/** No instances. */
	private LocalWorkspace() {
	}

	/** Gives the folder of a local directory. */
	public static IFolder folder(final File directory) {
		return (IFolder) resource(IFolder.class, directory, new Path(directory.getAbsolutePath()));
	}

	/** Gives the file of a local path. */
	public static IFile file(final File file) {
		return (IFile) resource(IFile.class, file, new Path(file.getAbsolutePath()));
	}

	/** Answers the members that the project's code calls; a name is appended to the folder's path as the workspace does. */
	private static Object resource(final Class<?> type, final File file, final IPath fullPath) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getFile":
				return resource(IFile.class, new File(file, (String) args[0]), fullPath.append((String) args[0]));
			case "getFullPath":
				return fullPath;
			case "getName":
				return file.getName();
			case "exists":
				return file.exists();
			case "create":
			case "setContents":
				// Create here overwrites an existing file; Eclipse's IFile.create fails when it
				// exists.
				Files.copy((InputStream) args[0], file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return null;
			case "getContents":
				return new FileInputStream(file);
			case "hashCode":
				return file.hashCode();
			case "equals":
				// Equal only to the same proxy, unlike Eclipse resources, which are equal by type
				// and path.
				return proxy == args[0];
			case "toString":
				return fullPath.toString();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
