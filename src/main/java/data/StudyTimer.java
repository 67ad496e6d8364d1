package data;

public class StudyTimer {
}
