package app.photo.brush;

import app.photo.model.Segment;

import com.photomotion.core.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's undo history: a stack of states (segments and duration), the top one being the
 * current. Each commit and each removal pushes a state; undo drops the top and restores the one
 * below into the project.
 */
public class History {
    public static class State {
        public List<Segment> segments;
        public int duration;

        State(List<Segment> segments, int duration) {
            this.segments = new ArrayList<>(segments);
            this.duration = duration;
        }
    }

    public List<State> states = new ArrayList<>();
    public int duration;

    /** Starts over from the project's state. */
    public History(Project project) {
        duration = project.duration;
        states.add(new State(project.segments, duration));
    }

    /** The duration the next commit records. */
    public void setDuration(int ms) {
        duration = ms;
    }

    public void commit(Project project) {
        project.setDuration(duration);
        states.add(new State(project.segments, duration));
    }

    /** Records the state once the given segments are gone; call it before removing them. */
    public void addRemoval(Project project, List<Segment> removed) {
        State s = new State(project.segments, duration);
        s.segments.removeAll(removed);
        states.add(s);
    }

    public boolean canUndo() {
        return states.size() > 1;
    }

    /** Brings back the segments and duration before the last commit or removal. */
    public boolean undo(Project project) {
        if (!canUndo()) return false;
        states.remove(states.size() - 1);
        State s = states.get(states.size() - 1);
        project.segments.clear();
        project.segments.addAll(s.segments);
        for (Segment seg : s.segments) seg.selected = false;
        duration = s.duration;
        project.setDuration(duration);
        return true;
    }
}
