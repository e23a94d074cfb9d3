/* Native part of com.belrinex.Rmdir: deletes a tree and sums the sizes of the files in one.
 * Links are not followed. */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Calls fn on each entry of the folder path, with the entry's full path. */
static jlong each_child(const char *path, jlong (*fn)(const char *))
{
	DIR *dir = opendir(path);
	struct dirent *entry;
	char child[PATH_MAX];
	jlong sum = 0;

	if (dir == NULL)
		return 0;
	while ((entry = readdir(dir)) != NULL) {
		if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
			continue;
		if (snprintf(child, sizeof child, "%s/%s", path, entry->d_name) < (int) sizeof child)
			sum += fn(child);
	}
	closedir(dir);
	return sum;
}

static jlong remove_tree(const char *path)
{
	struct stat st;

	if (lstat(path, &st) != 0)
		return 0;
	if (S_ISDIR(st.st_mode)) {
		each_child(path, remove_tree);
		rmdir(path);
	} else {
		unlink(path);
	}
	return 0;
}

static jlong tree_size(const char *path)
{
	struct stat st;

	if (lstat(path, &st) != 0)
		return 0;
	if (S_ISDIR(st.st_mode))
		return each_child(path, tree_size);
	return S_ISREG(st.st_mode) ? (jlong) st.st_size : 0;
}

JNIEXPORT jboolean JNICALL Java_com_belrinex_Rmdir_nativeRmdir(JNIEnv *env, jclass cls, jstring absolutePath)
{
	struct stat st;
	const char *path = (*env)->GetStringUTFChars(env, absolutePath, NULL);
	jboolean gone;

	remove_tree(path);
	gone = lstat(path, &st) != 0;
	(*env)->ReleaseStringUTFChars(env, absolutePath, path);
	return gone;
}

JNIEXPORT jlong JNICALL Java_com_belrinex_Rmdir_nativeGetSize(JNIEnv *env, jclass cls, jstring absolutePath)
{
	const char *path = (*env)->GetStringUTFChars(env, absolutePath, NULL);
	jlong size = tree_size(path);

	(*env)->ReleaseStringUTFChars(env, absolutePath, path);
	return size;
}
