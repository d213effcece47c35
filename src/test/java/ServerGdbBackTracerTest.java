/*
 * Feeds single gdb backtrace lines to parseGdbStackFrame and checks the function name and
 * instruction address of each frame it returns.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * How the gdb tracer reads gdb's frame lines.
 */
public class ServerGdbBackTracerTest {
  /**
   * The tracer logs to an in-memory stream, so parsing writes no file.
   */
  private ServerGdbBackTracer tracer =
    new ServerGdbBackTracer(new ServerDocLog(new ByteArrayOutputStream()));

  @Test
  public void framesGiveTheirFunctionAndAddress() {
    ServerStackFrame f = tracer.parseGdbStackFrame(
      "#0  0x00007ff343dd7f63 in accept4 (fd=3, addr=...) at ../sysdeps/unix/sysv/linux/accept4.c:31");
    assertEquals("accept4", f.getEntryPointName());
    // The hex address after the frame number becomes a long.
    assertEquals(0x7ff343dd7f63L, f.getInstructionPtr());

    // inlined frames and frames at the start of a line have no address
    f = tracer.parseGdbStackFrame("#1  __GI___libc_read (nbytes=1, buf=0x7ffe, fd=4) at read.c:26");
    assertEquals("__GI___libc_read", f.getEntryPointName());
    assertEquals(0, f.getInstructionPtr());

    // The +12 offset is dropped from the name.
    assertEquals("foo", tracer.parseGdbStackFrame("#2  0x0804a1b2 in foo+12 (x=1)").getEntryPointName());
    // Angle brackets are dropped from a marker, and its spaces become underscores.
    assertEquals("signal_handler_called",
                 tracer.parseGdbStackFrame("#3  <signal handler called>").getEntryPointName());
    assertEquals("unknown_procedure",
                 tracer.parseGdbStackFrame("#4  0x0804a1b2 in <unknown_procedure> ()").getEntryPointName());
  }
}
