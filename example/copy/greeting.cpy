01 WS-GREETING PIC X(30) VALUE "Hello from the sub-program".
