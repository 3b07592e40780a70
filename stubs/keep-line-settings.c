/*
 * Stand-in for the line settings of a real serial port, loaded with LD_PRELOAD by
 * stubs/serial-line. A pseudo-terminal drops parity and data sizes under 8 bits, and
 * tcsetattr then fails with EINVAL. Here tcsetattr hands the settings on to the
 * pseudo-terminal, keeps them and reports success; tcgetattr gives the kept settings
 * back until the descriptor is closed.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <termios.h>
#include <unistd.h>

#define MAX_FD 1024

static struct termios kept[MAX_FD];
static char is_kept[MAX_FD];

int tcsetattr(int fd, int action, const struct termios *settings)
{
	static int (*real)(int, int, const struct termios *);
	if (!real)
		real = dlsym(RTLD_NEXT, "tcsetattr");
	int rc = real(fd, action, settings);
	if (fd < 0 || fd >= MAX_FD)
		return rc;
	if (rc != 0 && !isatty(fd))
		return rc;
	kept[fd] = *settings;
	is_kept[fd] = 1;
	return 0;
}

int tcgetattr(int fd, struct termios *settings)
{
	static int (*real)(int, struct termios *);
	if (!real)
		real = dlsym(RTLD_NEXT, "tcgetattr");
	if (fd >= 0 && fd < MAX_FD && is_kept[fd]) {
		*settings = kept[fd];
		return 0;
	}
	return real(fd, settings);
}

int close(int fd)
{
	static int (*real)(int);
	if (!real)
		real = dlsym(RTLD_NEXT, "close");
	if (fd >= 0 && fd < MAX_FD)
		is_kept[fd] = 0;
	return real(fd);
}
