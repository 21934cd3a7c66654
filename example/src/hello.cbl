IDENTIFICATION DIVISION.
PROGRAM-ID. hello.
PROCEDURE DIVISION.
    DISPLAY "Main program calls greet"
    CALL "greet"
    DISPLAY "Back in the main program"
    GOBACK.
