# Stand-in for Windows: sourced by the commands of stubs/; winpath prints the Linux path that a
# Windows path stands for, as winpath.c reads it (\ is a separator, \\?\ is under $STUB_VOLUMES).
winpath()
{
	local path=$1
	[[ $path == *'\\?\'* ]] && path=$STUB_VOLUMES/${path#*'\\?\'}
	printf '%s\n' "${path//\\//}"
}
