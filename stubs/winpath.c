/*
 * Stand-in for Windows: preloaded into the JVM by stubs/run, it reads every \ as a path
 * separator in the file calls that OpenJDK 17 makes here, and reads a volume GUID path
 * (\\?\Volume{abc}\RDX) under the folder named by STUB_VOLUMES ($STUB_VOLUMES/Volume{abc}/RDX).
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const char *winpath(const char *path, char *buf)
{
	if(path == NULL || strchr(path, '\\') == NULL)
	{
		return path;
	}
	const char *volume = strstr(path, "\\\\?\\");
	if(volume != NULL)
	{
		snprintf(buf, PATH_MAX, "%s/%s", getenv("STUB_VOLUMES"), volume + 4);
	}
	else
	{
		snprintf(buf, PATH_MAX, "%s", path);
	}
	for(char *c = buf; *c; c++)
	{
		if(*c == '\\')
		{
			*c = '/';
		}
	}
	return buf;
}

#define REAL(name) static typeof(name) *real; if(!real) real = dlsym(RTLD_NEXT, #name); char buf[PATH_MAX]

int stat64(const char *path, struct stat64 *st) { REAL(stat64); return real(winpath(path, buf), st); }
int lstat64(const char *path, struct stat64 *st) { REAL(lstat64); return real(winpath(path, buf), st); }
int statx(int dirfd, const char *path, int flags, unsigned int mask, struct statx *st) { REAL(statx); return real(dirfd, winpath(path, buf), flags, mask, st); }
int mkdir(const char *path, mode_t mode) { REAL(mkdir); return real(winpath(path, buf), mode); }
int rmdir(const char *path) { REAL(rmdir); return real(winpath(path, buf)); }
int unlink(const char *path) { REAL(unlink); return real(winpath(path, buf)); }
int remove(const char *path) { REAL(remove); return real(winpath(path, buf)); }
int access(const char *path, int mode) { REAL(access); return real(winpath(path, buf), mode); }
DIR *opendir(const char *path) { REAL(opendir); return real(winpath(path, buf)); }

int rename(const char *from, const char *to)
{
	REAL(rename);
	char tobuf[PATH_MAX];
	return real(winpath(from, buf), winpath(to, tobuf));
}

#define OPEN(name) int name(const char *path, int flags, ...) \
{ \
	REAL(name); \
	va_list args; \
	va_start(args, flags); \
	mode_t mode = (flags & (O_CREAT | O_TMPFILE)) ? va_arg(args, mode_t) : 0; \
	va_end(args); \
	return real(winpath(path, buf), flags, mode); \
}
OPEN(open)
OPEN(open64)
